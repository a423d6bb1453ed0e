package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextListMenu;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.geometry.Side;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Utility class. It supports Control elements like ToggleButton to run a MenuEntry or
 * interpret the Control as ContextMenu. <br>
 * <br>
 * Especially it can control the appearance and operation of dynamic
 * MenuEntries/EditBar with Controls/MenuBar. In this case the Control itself becomes
 * a ContextListMenu where the created MenuItems will be added.
 **/
public class IconSupport {
	private Control icon;
	private MenuEntry entry;
	private boolean updateOnOpening;
	
	private ChangeListener<Boolean> subEntriesListener = new ChangeListener<Boolean>() {
		// Starts as false, so an initial false is ignored and prepareAction runs only when the
		// sub-entry state actually flips.
		private boolean old; // by default false
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean was,Boolean is) {
			if (is!=old) { // SubEntries created or removed
				old=is;
				prepareAction();
			}
		}
	};
	 
	
	private final ChangeListener<Boolean> selectionListener = (sel,w1,isSelected) -> {
		icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), isSelected);
	};
	private final ChangeListener<Boolean> pressedListener = (o,w,is) -> {
		// After release, the icon stays drawn as pressed while selection is enabled, or while it
		// opens a popup without an arrow.
		if (!is && (entry.selectedEnabled.get() || entry.hasSubEntries() && !entry.withArrow)) {
			//leave selection active
			icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), true);
		} 
	};
	private final ChangeListener<Boolean> togglableListener = (tog,w0,isTogglable)->{
		
		if (isTogglable) {
			// These listeners are attached only while the entry is togglable.
			BindUtils.addAndRunListener(entry.selectedEnabled, selectionListener);
			BindUtils.addAndRunListener(icon.pressedProperty(), pressedListener);
		} else {
			entry.selectedEnabled.removeListener(selectionListener);
			icon.pressedProperty().removeListener(pressedListener);
			// The pressed look is cleared so it does not stay on after the entry stops being
			// togglable.
			icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), false);
		}
	};
	private final ChangeListener<Boolean> toggledListener = (o,was,is) -> {
    	icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("toggled"), is);
	};
	 
	
	//popup menu showing the sub entries
	private ContextListMenu popup;
	private Side popupSide = Side.RIGHT;
	
	public final ChangeTrigger<Void> hideTrigger = new ChangeTrigger<>();
	
	/**
	 * @param icon 			the Control to be configured
	 * @param entry 		the related MenuEntry
	 * @param updateOnOpening				if the sub entries are builded on showing
	 */
	public IconSupport(Control icon, MenuEntry entry,boolean updateOnOpening) {
		this.icon = icon;
		this.entry = entry;
		this.updateOnOpening = updateOnOpening;
	}
	
	public void connect() {
		icon.setId(entry.id);
		icon.getProperties().put(MenuEntry.class, entry);
		entry.setContext(JobContextProvider.createContext(entry,icon));
		
		BindUtils.addAndRunListener(entry.toggleable,togglableListener);
		BindUtils.addAndRunListener(entry.toggled, toggledListener);
		
		// This is a substring match, so any style class containing "icon" marks the control as an
		// icon.
		boolean isIcon = false;
		for (String cls : icon.getStyleClass()) {
			if (cls.contains("icon")) {
				isIcon = true;
				break;
			}
		}
		// Non-button controls always get a tooltip; buttons get one only when styled as icons.
		if (!(icon instanceof ButtonBase) || isIcon) {
			icon.setTooltip(EditSupport.createTooltip(entry.label()));
		}
		
		// Only icons for dynamic providers without an arrow wait for sub entries to appear; all
		// others wire their action once, right now.
		if (isIcon && entry.isDynamicSubEntryProvider() && !entry.withArrow) {
			//only wait for changes if we need them
			BindUtils.addAndRunListener(entry.hasSubEntries,subEntriesListener);
		} else {
			prepareAction();
		}
		
		// Managed is bound as well as visible, so a hidden icon also frees its layout space.
		if (entry.hideIfDisabled) {
			icon.managedProperty().bind(entry.enabled);
			icon.visibleProperty().bind(entry.enabled);
		} else {
			icon.disableProperty().bind(entry.enabled.not());
		}
		
		if (entry.isShortTerm) {
			//remove the listeners once the context has been set and is cleared again
			BindUtils.addAndRunListener(entry.context, new ChangeListener<JobContext>() {
				// The first notification only arms this flag. A later null context removes the
				// listeners and clears dynamic sub entries.
				private boolean remove;
				@Override
				public void changed(ObservableValue<? extends JobContext> o, JobContext was,
						JobContext ctx) {
					if (ctx==null && remove) {
						o.removeListener(this);
						entry.hasSubEntries.removeListener(subEntriesListener);
						if (entry.isDynamicSubEntryProvider()) {
							entry.getSubEntries().clear();
						}
					} else {
						//on
						remove=true;
					}
				}
			});
		}
	}
	
	private void prepareAction() {
		// Three modes: a single sub entry runs directly, several sub entries (or an arrow) open a
		// popup, and otherwise the entry itself runs.
		if (entry.withArrow || entry.hasSubEntries()) {
			final ObservableList<MenuEntry> subEntries = entry.getSubEntries();
			if (!entry.withArrow && subEntries.size()<=1) {
				if (!subEntries.isEmpty()) {
					final MenuEntry sub = subEntries.get(0);
					if (sub!=null) {
						//a single sub entry is run directly
						icon.setTooltip(EditSupport.createTooltip(sub.label()));
						if (icon instanceof ButtonBase) {
							((ButtonBase)icon).setOnAction(event->{
								run(sub);
								event.consume();
							});
						}
					}
				}
			} else {
				//Include popups
				final ContextListMenu menu = popup = new ContextListMenu();
				ListBinding.bind(subEntries, menu.entries);
				if (entry.withArrow) {
					// Arrow entries drop their popup below, and the entry itself runs on a release
					// without a drag.
					popupSide = Side.BOTTOM;
					icon.setOnMouseReleased(event->{
						if (menu.isShowing()) {
							menu.hide();
						}
						
						//only run the entry if the mouse did not move since the press
						if (event.isStillSincePress()) {
							run(entry);
							event.consume();
						}
					});
				} else {
					icon.setTooltip(EditSupport.createTooltip(entry.label()));
					// A press while the popup is open closes it and opens it again through show(),
					// so the entries are refreshed.
					icon.setOnMousePressed(event->{
						if (menu.isShowing()) {
							menu.hide();
						}
						show();
						
						if (menu.isShowing()) {
							//keep the pressed state on the button, otherwise ToggleButtons
							//will be unselected when the mouse is released
							ChangeListener<? super Boolean> listener = new ChangeListener<Boolean>() {
								@Override
								public void changed(ObservableValue<? extends Boolean> o, Boolean w,
										Boolean is) {
									if (!is) {
										o.removeListener(this);
										icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), true);
									}
								}
							};
							icon.pressedProperty().addListener(listener);
						}
					});
				}
				// Closing the popup resets the pressed look and closes the parent menu.
				menu.setOnHidden(event->{
					icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), false);
					triggerClosingTheParentMenu();
				});
				
				// Drops a direct action left from single-entry mode, so a click only opens the
				// popup.
				if (icon instanceof ButtonBase) {
					((ButtonBase)icon).setOnAction(null);
				}
			}
		} else {
			// A ColorPicker runs its entry when its popup closes, after the colour is chosen.
			if (icon instanceof ColorPicker) {
				((ColorPicker)icon).showingProperty().addListener((o,w,opening)->{
					if (!opening) {
						run(entry);
					}
				});
			} else if (icon instanceof ButtonBase) {
				// On-click entries run on press instead of on action.
				if (entry.isOnClick) {
					((ButtonBase)icon).setOnMousePressed(me->{
						run(entry);
						me.consume();
					});
					((ButtonBase)icon).setOnMouseExited(me->{
						// A synthetic primary release with stillSincePress set is fired on exit,
						// so the button's press ends even if the real release happens outside it.
						Event.fireEvent(icon, new MouseEvent(icon,icon,MouseEvent.MOUSE_RELEASED,
								me.getX(), me.getY(), me.getScreenX(), me.getScreenY(), 
								MouseButton.PRIMARY, 1, false, false, false, false, false, 
								false, false, false, false, true, me.getPickResult()));
					});
				} else {
					((ButtonBase)icon).setOnAction(event->{
						run(entry);
						event.consume();
					});
					// Removes a press handler left from popup mode.
					icon.setOnMousePressed(null);
				}
				// This mode has no popup, so show() must not be called for it.
				popup = null;
			}
		}
	}
	
	/**
	 * runs the action on the specified entry 
	 */
	private void run(MenuEntry entry) {
		// The parent menu is closed even when the entry is null.
		triggerClosingTheParentMenu();
		if (entry!=null) {
			entry.run();
		}
	}
	
	/**
	 * Shows the popup menu with the sub entries, if it is not already showing.
	 */
	public void show() {
		ContextListMenu menu = popup;
		if (!menu.isShowing() && entry!=null) {
			// Sub entries without a context inherit the parent's. If there are no sub entries,
			// nothing is shown.
			if (updateOnOpening && entry.isDynamicSubEntryProvider()) {
				entry.updateSubEntries();
			}
			
			if (entry.hasSubEntries()) {
				for(MenuEntry sub : entry.getSubEntries()) {
					if (sub.getContext()==null) {
						sub.setContext(entry.getContext());
					}
				}
				menu.show(icon, popupSide,0d,0d);
				return;
			}
		}
	}
	
	public void addHideListener(ChangeTrigger.Listener<Void> listener) {
		hideTrigger.addListener(listener);
	}
	
	private void triggerClosingTheParentMenu() {
		hideTrigger.changed();
	}
}
