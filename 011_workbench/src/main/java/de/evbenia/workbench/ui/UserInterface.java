package de.evbenia.workbench.ui;

import de.evbenia.core.explorer.IExplorerContentManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.App;
import de.evbenia.core.ui.workbench.view.ExplorerArea;
import de.evbenia.startup.StartUpManager;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;
import de.evbenia.workbench.I18NKeys;
import de.evbenia.workbench.ui.view.MainWindow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * The main window and the dialogs that show the messages of {@link Logger} to the user.
 */
public class UserInterface {

	/** Shown in the title after the main text, e.g. that the session is read-only. */
	public II18nMsg additionalInfo;

	private final MainWindow mainWindow = new MainWindow();

	public UserInterface() {
		Logger.message.addListener((o, old, msg) -> {
			if (msg != null && (msg.showAlways() || msg.kind == Message.Kind.COVER && msg.severity > 0))
				show(msg);
		});
	}

	/**
	 * Starts the JavaFX toolkit with the main window on a thread of its own and returns once the
	 * window has opened (so that later windows open above it), or throws if the toolkit could not
	 * start. The content (menu bar, icon bar, explorer) is built on the FX thread before it opens.
	 */
	public void openMainWindow() throws Exception {
		WindowsManager.getDefault().mainWindow = mainWindow;
		CountDownLatch opened = new CountDownLatch(1);
		RuntimeException[] failure = new RuntimeException[1];
		mainWindow.addOpenedListener(w -> opened.countDown());
		FXRunner.run(() -> {
			try {
				BorderPane root = FXMLLoader.load(getClass().getResource("view/main-window.fxml"), new ContributionAdapter.I18NAdapterBundle());
				ExplorerArea explorer = new ExplorerArea();
				root.setLeft(explorer.getNode());
				// the explorer lists the content of each repository opened
				StartUpManager.getDefault().environment.addListener((o, old, env) -> {
					if (env != null)
						env.components.values().stream().filter(IExplorerContentManager.class::isInstance).findFirst()
								.ifPresent(c -> FXRunner.run(() -> {
									explorer.setContent((IExplorerContentManager) c);
									((IExplorerContentManager) c).structureLoadedTrigger().changed();
								}));
				});
				// the status bar shows the running task's message, else the status of the active table view
				Label status = (Label) root.lookup("#statusBar");
				InvalidationListener showStatus = o -> FXRunner.runUIorLater(() -> {
					status.textProperty().unbind();
					if (ExecutionEngine.msg.get() != null)
						status.textProperty().bind(ExecutionEngine.msg.get().text());
					else if (GeneralUIObservables.activeArea.get() instanceof ModelTreeTableArea area && area.getTree() != null)
						status.textProperty().bind(area.getStatusTextProperty());
					else
						status.setText("");
				});
				ExecutionEngine.msg.addListener(showStatus);
				GeneralUIObservables.activeArea.addListener(showStatus);
				mainWindow.root = root;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		new Thread(() -> {
			try {
				App.launch(mainWindow);
			} catch (RuntimeException e) {
				failure[0] = e;
			} finally {
				opened.countDown();
			}
		}, "main window").start();
		opened.await();
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Closing the main window ends the application.
	 */
	public void closeMainWindow() {
		WindowsManager.getDefault().doCloseWindow(mainWindow);
	}

	public void setMainWindowTitle(I18NMessage title) {
		mainWindow.setTitle(additionalInfo != null ? new I18NMessage(I18NKeys.titleWithInfo, title, additionalInfo) : title);
	}

	/**
	 * A confirmation waits for the user's answer, also off the FX thread, and so do the messages
	 * after which the program closes (restart, emergency); other messages are shown without waiting.
	 */
	private void show(Message msg) {
		msg.eaten = true;
		Alert.AlertType type = msg.kind == Message.Kind.INFO || msg.kind == Message.Kind.RESTART
				? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR;
		if (msg.kind == Message.Kind.CONFIRM)
			FXRunner.run(() -> confirm(msg));
		else if (msg.kind == Message.Kind.RESTART || msg.kind == Message.Kind.EMERGENCY)
			FXRunner.run(() -> createAlert(msg, type).showAndWait());
		else
			FXRunner.runUIorLater(() -> createAlert(msg, type).show());
	}

	private void confirm(Message msg) {
		Alert alert = createAlert(msg, Alert.AlertType.CONFIRMATION);
		ButtonType no = msg.noText != null ? new ButtonType(msg.noText.getText(), ButtonData.NO) : ButtonType.NO;
		alert.getButtonTypes().setAll(ButtonType.YES, no);
		if (msg.canCancel)
			alert.getButtonTypes().add(ButtonType.CANCEL);
		Optional<ButtonType> answer = alert.showAndWait();
		msg.userDecision = answer.orElse(null) == ButtonType.YES;
		msg.canceled = msg.canCancel && answer.orElse(ButtonType.CANCEL) == ButtonType.CANCEL;
	}

	/**
	 * The text, then the second line, the reason of the exception and the problems collected below.
	 */
	private static Alert createAlert(Message msg, Alert.AlertType type) {
		StringBuilder text = new StringBuilder(msg.key.getText());
		if (msg.secondLineKey != null)
			text.append('\n').append(msg.secondLineKey.getText());
		if (msg.exception != null && msg.exception.getLocalizedMessage() != null)
			text.append('\n').append(msg.exception.getLocalizedMessage());
		for (Message child : msg.getChildren())
			text.append("\n- ").append(child.key.getText());
		Alert alert = new Alert(type, text.toString());
		alert.setHeaderText(null);
		return alert;
	}
}
