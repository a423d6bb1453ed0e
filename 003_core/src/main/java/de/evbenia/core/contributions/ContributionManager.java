package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.services.IErrorListener;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the contributions of all modules. Each module ships its own file at the resource path
 * {@value #RESOURCE} (outside any package, so it is visible across modules); all files are read on
 * the first {@link #getDefault()}. The click, button and context contributions and the commands go
 * to {@link CommandManager}.
 * <p>
 * Below the root element, one element per contribution; <code>id</code> is the node id or style
 * class it belongs to, <code>key</code> a message key, <code>command</code> a command id, with
 * parameters as <code>id(params)</code>:
 * <pre>{@code
 * <contributions>
 *   <command id="openDialog" job="de.evbenia.core.ui.jobs.OpenDialogJob"/>
 *   <presenter id="about" type="a.b.AboutDialog"/>
 *   <window id="AboutDialog" presenter="about" titleKey="aboutTitle" type="utility" modal="true"/>
 *   <service type="a.b.SomeService"/>
 *   <menuBar id="mainMenu">
 *     <menu key="fileMenu">
 *       <entry key="about" command="openDialog(AboutDialog)"/>
 *       <entry style="separator"/>
 *       <entry key="more"><entry key="sub" command="..."/></entry>
 *     </menu>
 *   </menuBar>
 *   <iconBar id="mainIcons"><icon key="about" iconFxml="..." command="..."/></iconBar>
 *   <label id="nameLabel" key="name"/>
 *   <placeholder id="nameField" key="enterName"/>
 *   <key id="root" key="S" command="save"/>
 *   <dnd id="list" types="dragType,dropType" command="..."/>
 *   <click id="table" command="..."/>
 *   <context id="table" hideIfDisabled="true"><entry key="..." command="..."/></context>
 * </contributions>
 * }</pre>
 * Entries (menu, entry, icon, label, placeholder, newLine, click, dblClick, nodeClick,
 * nodeDblClick, button) take the attributes id, key, style, iconFxml, toggledKey, command,
 * elementProvider, hideIfDisabled; a window takes the fields of {@link WindowContribution}. Keys
 * are pressed with the shortcut modifier; buttons and keys may be several per id. Entries nest up
 * to {@value #DEPTH} levels below a menu, icon or context. A command's job class must have a public
 * static <code>COMMAND</code> field. A service is a {@link Callable} with a public no-arg
 * constructor, called once by {@link #startServices(boolean)}.
 */
public class ContributionManager {

	private static final String RESOURCE = "META-INF/evbenia/contributions.xml";
	private static final int DEPTH = 4;

	private static ContributionManager instance;

	public final Map<String, WindowContribution> windows = new HashMap<>();
	public final Map<String, ClassContribution> presenters = new HashMap<>();
	public final Map<String, String> placeholderKeys = new HashMap<>();
	public final Map<String, DndContribution> dnds = new HashMap<>();
	public final Map<String, EntryContribution> labels = new HashMap<>();
	public final Map<String, EntryContribution> iconBars = new HashMap<>();
	public final Map<String, EntryContribution> menuBars = new HashMap<>();
	public final Map<String, EntryContribution> newLines = new HashMap<>();
	public final Map<String, List<KeyContribution>> keyMapping = new HashMap<>();

	private final List<ClassContribution> services = new ArrayList<>();
	private final List<IErrorListener> errorListeners = new CopyOnWriteArrayList<>();

	/**
	 * A failure of the JavaFX toolkit reaches the registered error listeners.
	 */
	private ContributionManager() {
		FXRunner.errorListener = this::notifyErrorListeners;
	}

	public static synchronized ContributionManager getDefault() {
		if (instance == null) {
			// Set before loading, as loading fills the CommandManager, which comes back here.
			instance = new ContributionManager();
			instance.load();
		}
		return instance;
	}

	private void load() {
		try {
			for (URL url : new LinkedHashSet<>(Collections.list(ContributionManager.class.getClassLoader().getResources(RESOURCE)))) {
				try {
					add((Declarations) new DeclarationsMemento()
							.loadAndInstantiate(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)));
				} catch (IOException e) {
					Logger.logInternalError(this, "Cannot read the contributions " + url, e);
				}
			}
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot find the contributions", e);
		}
	}

	private void add(Declarations d) {
		CommandManager commands = CommandManager.getDefault();
		d.commands.forEach(c -> commands.addCommand(c.id, c.type));
		d.presenters.forEach(c -> presenters.put(c.id, c));
		d.windows.forEach(w -> windows.put(w.id, w));
		services.addAll(d.services);
		put(labels, d.labels);
		put(iconBars, d.iconBars);
		put(menuBars, d.menuBars);
		put(newLines, d.newLines);
		d.placeholders.forEach(p -> placeholderKeys.put(p.id, p.key));
		d.dnds.forEach(c -> dnds.put(c.id, c));
		d.keys.forEach(c -> keyMapping.computeIfAbsent(c.id, id -> new ArrayList<>()).add(c));
		put(commands.clicks, d.clicks);
		put(commands.dblClicks, d.dblClicks);
		put(commands.nodeClicks, d.nodeClicks);
		put(commands.nodeDblClicks, d.nodeDblClicks);
		d.buttons.forEach(c -> commands.buttons.computeIfAbsent(c.id, id -> new ArrayList<>()).add(c));
		d.contexts.forEach(c -> commands.contexts.put(c.id, c));
	}

	private static void put(Map<String, EntryContribution> map, List<EntryContribution> entries) {
		entries.forEach(e -> map.put(e.id, e));
	}

	/**
	 * @param commandId <code>id</code> or <code>id(params)</code>
	 * @return the command with its parameters, or null if commandId is null or unknown.
	 */
	static CommandWithParams getCommand(String commandId) {
		if (commandId == null) {
			return null;
		}
		int i = commandId.indexOf('(');
		CommandType cmd = CommandManager.getDefault().getCommandFor(i < 0 ? commandId : commandId.substring(0, i));
		return cmd != null ? new CommandWithParams(cmd, i < 0 ? null : commandId.substring(i + 1, commandId.length() - 1)) : null;
	}

	/**
	 * @return the id of the window whose presenter contribution names the class, or null.
	 */
	public String getWindowId(Class<?> presenterClass) {
		for (WindowContribution window : windows.values()) {
			ClassContribution presenter = presenters.get(window.presenter);
			if (presenter != null && presenterClass.getName().equals(presenter.type)) {
				return window.id;
			}
		}
		return null;
	}

	/**
	 * @return a new instance by the public no-arg constructor, or null if that fails.
	 */
	public Object getInstance(Class<?> clazz) {
		try {
			return clazz.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			Logger.logInternalError(this, "Cannot instantiate " + clazz.getName(), e);
			return null;
		}
	}

	public Object getInstance(String className) {
		try {
			return getInstance(Class.forName(className));
		} catch (ClassNotFoundException e) {
			Logger.logInternalError(this, "Class not found: " + className, e);
			return null;
		}
	}

	public void addErrorListener(IErrorListener listener) {
		errorListeners.add(listener);
	}

	/**
	 * Tells the user that the application has to close, and the error listeners to close it.
	 */
	public void emergencyClose(Exception e) {
		Logger.showEmergencyClose(this, new I18NContributedKey("emergencyClose"), e);
		notifyErrorListeners(false);
	}

	private void notifyErrorListeners(boolean restart) {
		for (IErrorListener listener : errorListeners) {
			listener.emergencyClose(restart);
		}
	}

	/**
	 * Starts the contributed services: each is a {@link Callable} created by its public no-arg
	 * constructor and called once. A {@link RestartException} is shown to the user and makes the
	 * error listeners close the application for a restart.
	 * @param inNewThreads true to call each service in a thread of its own, false to call them one
	 *            after another in this thread.
	 */
	public void startServices(boolean inNewThreads) {
		for (ClassContribution service : services) {
			Runnable start = () -> {
				try {
					((Callable<?>) getInstance(service.type)).call();
				} catch (RestartException e) {
					Logger.showRestart(e);
					notifyErrorListeners(true);
				} catch (Exception e) {
					Logger.logInternalError(this, "Service failed: " + service.type, e);
				}
			};
			if (inNewThreads) {
				ExecutionEngine.runInNewThread(start);
			} else {
				start.run();
			}
		}
	}

	/**
	 * The content of one contribution file.
	 */
	private static class Declarations {
		final List<ClassContribution> commands = new ArrayList<>();
		final List<ClassContribution> presenters = new ArrayList<>();
		final List<ClassContribution> services = new ArrayList<>();
		final List<WindowContribution> windows = new ArrayList<>();
		final List<EntryContribution> labels = new ArrayList<>();
		final List<EntryContribution> iconBars = new ArrayList<>();
		final List<EntryContribution> menuBars = new ArrayList<>();
		final List<EntryContribution> newLines = new ArrayList<>();
		final List<EntryContribution> placeholders = new ArrayList<>();
		final List<DndContribution> dnds = new ArrayList<>();
		final List<KeyContribution> keys = new ArrayList<>();
		final List<EntryContribution> clicks = new ArrayList<>();
		final List<EntryContribution> dblClicks = new ArrayList<>();
		final List<EntryContribution> nodeClicks = new ArrayList<>();
		final List<EntryContribution> nodeDblClicks = new ArrayList<>();
		final List<EntryContribution> buttons = new ArrayList<>();
		final List<ContextContribution> contexts = new ArrayList<>();
	}

	private static class DeclarationsMemento extends XMLMemento {

		@Override
		protected NodeDefinition init() {
			NodeDefinition root = new NodeDefinition("contributions", Declarations.class);
			NodeDefinition node = root.addNode("command", "commands");
			node.addAttribute("id");
			node.addAttribute("job", "type");
			node = root.addNode("presenter", "presenters");
			node.addAttribute("id");
			node.addAttribute("type");
			root.addNode("service", "services").addAttribute("type");
			node = root.addNode("window", "windows");
			for (String attribute : new String[] { "id", "type", "titleKey", "mover", "presenter", "position",
					"dependsOn", "modal", "resize", "notCentering" }) {
				node.addAttribute(attribute);
			}
			node = root.addNode("menuBar", "menuBars");
			node.addAttribute("id");
			entry(node.addNode("menu", "menubars"), DEPTH);
			node = root.addNode("iconBar", "iconBars");
			node.addAttribute("id");
			entry(node.addNode("icon", "iconbars"), DEPTH);
			entry(root.addNode("label", "labels"), 0);
			entry(root.addNode("placeholder", "placeholders"), 0);
			entry(root.addNode("newLine", "newLines"), 0);
			entry(root.addNode("click", "clicks"), 0);
			entry(root.addNode("dblClick", "dblClicks"), 0);
			entry(root.addNode("nodeClick", "nodeClicks"), 0);
			entry(root.addNode("nodeDblClick", "nodeDblClicks"), 0);
			entry(root.addNode("button", "buttons"), 0);
			node = root.addNode("key", "keys");
			node.addAttribute("id");
			node.addAttribute("key");
			node.addAttribute("command", "commandId");
			node = root.addNode("dnd", "dnds");
			node.addAttribute("id");
			node.addAttribute("types");
			node.addAttribute("command", "commandId");
			node = root.addNode("context", "contexts");
			node.addAttribute("id");
			node.addAttribute("command", "commandId");
			node.addAttribute("elementProvider");
			node.addAttribute("hideIfDisabled");
			entry(node.addNode("entry", "entries"), DEPTH - 1);
			return root;
		}

		private static void entry(NodeDefinition node, int depth) {
			for (String attribute : new String[] { "id", "key", "style", "iconFxml", "toggledKey", "elementProvider",
					"hideIfDisabled" }) {
				node.addAttribute(attribute);
			}
			node.addAttribute("command", "commandId");
			if (depth > 0) {
				entry(node.addNode("entry", "entries"), depth - 1);
			}
		}

		@Override
		protected void afterLoad(Tag rootTag, Object root) {
			// nothing to resolve
		}
	}
}
