/*
 * Starts the JavaFX application for a WorkbenchWindow: launch stores the window statically and
 * starts JavaFX, whose start callback marks FXRunner as started, opens the window on the primary
 * stage, then closes any splash screen. The constructor keeps the single instance that
 * startBrowser uses to reach the host services.
 */
package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.jobs.FXRunner;

import java.awt.SplashScreen;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Internal application startup.
 */
public class App extends Application {
  
  public static WorkbenchWindow window;
  private static App singleton;
  
  public App() {
    if (singleton!=null) throw new de.evbenia.core.utils.InternalError("try to create more than one StartUpManager instances in one VM");
    singleton = this;
  }
  
  public static void launch(WorkbenchWindow w) {
    App.window = w;
    launch(App.class);
  }
  
  @Override
  public void start(Stage stage) {
    FXRunner.setStarted(true);
    
    window.open(stage,null);
    
    // close the splash screen
    System.out.println("can close splash screen");
    SplashScreen splash = SplashScreen.getSplashScreen();
    if (splash!=null) splash.close();
  }
  
  public static void startBrowser(String uri) {
    singleton.getHostServices().showDocument(uri);
  }
}
