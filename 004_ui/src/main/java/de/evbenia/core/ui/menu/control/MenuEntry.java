package de.evbenia.core.ui.menu.control;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

/**
 * A command entry of a menu, an icon bar or a context menu: its label, its command and the state
 * (enabled, toggled) that the command gives its current context. Sub entries come from the
 * contribution or, dynamically, from the <code>entryProvider</code> of the command's job class.
 */
public class MenuEntry {

	public String id;
	/** The contributed command id, kept when it does not resolve to a command. */
	public String commandId;
	public boolean separator;
	/** The entry runs itself and offers its sub entries in a popup below. */
	public boolean withArrow;
	/** The entry runs on mouse press instead of on action. */
	public boolean isOnClick;
	public boolean hideIfDisabled;
	/** The entry lives only as long as its context (e.g. in a context menu). */
	public boolean isShortTerm;
	public String elementProvider;
	public String iconFxml;

	private final II18nMsg key;
	private final CommandWithParams command;
	private final IEntryProvider provider;
	private final StringProperty label = new SimpleStringProperty(this, "label", "");
	private final TransactionalList<MenuEntry> subEntries = new TransactionalList<>();

	public final ObjectProperty<JobContext> context = new SimpleObjectProperty<>(this, "context");

	/** Follows the current context's enablement; without a context the entry is enabled. */
	public final BooleanExpression enabled = new BooleanBinding() {
		private final List<Observable> deps = new ArrayList<>();
		{
			bind(context);
		}

		@Override
		protected boolean computeValue() {
			// the context's list of conditions may change, so the dependencies follow it
			unbind(deps.toArray(new Observable[0]));
			deps.clear();
			JobContext ctx = context.get();
			if (ctx != null) {
				deps.add(ctx.enabled);
				deps.add(ctx.enabledSelf);
				deps.addAll(ctx.enabled);
				bind(deps.toArray(new Observable[0]));
			}
			return isEnabled(ctx);
		}
	};

	public final ObservableValue<Boolean> toggleable = Bindings.createBooleanBinding(
			() -> context.get() != null && context.get().isToggleable, context);
	public final ObservableValue<Boolean> toggled = context.flatMap(ctx -> ctx.toggled).orElse(false);
	public final ObservableValue<Boolean> selected = Bindings.createBooleanBinding(
			() -> isToggleable() && toggled.getValue(), toggleable, toggled);
	public final ObservableBooleanValue selectedEnabled = Bindings.createBooleanBinding(
			() -> selected.getValue() && enabled.get(), selected, enabled);

	/** True while there are sub entries; its bean is this entry. */
	public final MappingBooleanBinding hasSubEntries = new MappingBooleanBinding(this, "hasSubEntries", false);

	public MenuEntry(II18nMsg key) {
		this(key, null);
	}

	public MenuEntry(II18nMsg key, CommandWithParams command) {
		this.key = key;
		this.command = command;
		this.provider = findProvider(command);
		if (key != null) {
			label.bind(key.text());
		}
		hasSubEntries.add(subEntries.notEmpty());
	}

	private static IEntryProvider findProvider(CommandWithParams command) {
		try {
			return command != null ? (IEntryProvider) command.clazz.getField("entryProvider").get(null) : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public StringProperty label() {
		return label;
	}

	public String getLabel() {
		return label.get();
	}

	/**
	 * While the context is toggled, the label shows the given key instead.
	 */
	public void setToggledKey(II18nMsg toggledKey) {
		label.bind(Bindings.when(BooleanExpression.booleanExpression(toggled)).then(toggledKey.text())
				.otherwise(key != null ? key.text() : new SimpleStringProperty("")));
	}

	/**
	 * Derives the flags from the style names ("separator", "with-arrow", "on-click").
	 */
	public void setStyle(String style) {
		List<String> names = style != null ? Arrays.asList(style.trim().split("[\\s,]+")) : List.of();
		separator = names.contains("separator");
		withArrow = names.contains("with-arrow");
		isOnClick = names.contains("on-click");
	}

	public boolean hasCommand() {
		return command != null;
	}

	/**
	 * Sets the context the entry runs with; the command initializes it (enablement, toggle state).
	 */
	public void setContext(JobContext ctx) {
		if (ctx != context.get()) {
			if (ctx != null && command != null) {
				command.initializeContext(ctx);
			}
			context.set(ctx);
		}
	}

	public JobContext getContext() {
		return context.get();
	}

	protected boolean isEnabled(JobContext ctx) {
		return ctx == null || ctx.isEnabled();
	}

	public boolean isToggleable() {
		return toggleable.getValue();
	}

	public ObservableList<MenuEntry> getSubEntries() {
		return subEntries;
	}

	public boolean hasSubEntries() {
		return !subEntries.isEmpty();
	}

	public boolean isDynamicSubEntryProvider() {
		return provider != null;
	}

	/**
	 * Takes the current entries of the dynamic provider.
	 */
	public void updateSubEntries() {
		if (provider != null) {
			subEntries.setAll(provider.getEntries());
		}
	}

	public void run() {
		execute();
	}

	/**
	 * Executes the command with the current context.
	 */
	protected void execute() {
		if (command != null) {
			command.execute(getContext());
		}
	}
}
