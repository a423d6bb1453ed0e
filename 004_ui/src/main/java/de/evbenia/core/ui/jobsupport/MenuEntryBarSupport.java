package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.IconPresenter;
import de.evbenia.core.ui.controls.IconSection;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.utils.TwoParamFunction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.Pane;

/**
 * Support class to handle a {@link MenuBar} and create icon bars and {@link IconSection}s for
 * {@link MenuEntry}s. If sub-entries appear or disappear, the edit bar will automatically being
 * updated.
 *
 */
public class MenuEntryBarSupport {
	
	/**
	 * Bound menu bar.
	 */
	private MenuBar menubar;

	/**
	 * Bound list of menus.
	 */
	private ListBinding<MenuEntry,Menu> mBinding;
	
	/**
	 * Bound icon bars.
	 */
	public Pane pane;
	
	/**
	 * A snapshot of each bar's sub entries, taken at bind time and not updated afterwards.
	 */
	private Map<MenuEntry,List<MenuEntry>> bars = new HashMap<>();
	
	/** Binds only to not empty Menus */
	private final Predicate<MenuEntry> noEmptyMenuFilter = (e)-> e.hasSubEntries();
	

	/**
	 * Items are matched to entries by identity of the MenuEntry stored in the item's properties
	 * under MenuEntry.class.
	 */
	private static TwoParamFunction<MenuEntry, MenuItem,Boolean> menuItemMapper = (entry,item) -> entry == item.getProperties().get(MenuEntry.class);	

	/** factory for menu items */
	private TwoParamFunction<MenuEntry,List<MenuItem>, MenuItem> menuItemFactory = (entry,parentList) -> {
		if (entry.separator) {
			return new SeparatorMenuItem();
		}
		
		// A dynamic provider can gain or lose sub entries, which changes whether it needs a plain
		// item or a submenu.
		if (entry.isDynamicSubEntryProvider()) {
			//recreate the MenuItem when sub entries appear or disappear
			entry.hasSubEntries.addListener(new HasSubListener(parentList));
		} 
		
		return createMenuItem(entry);
	};
	
	/** factory for menus */
	private Function<MenuEntry,Menu> menuFactory = (entry)->{
		final Menu menu = new Menu() ;
		menu.getProperties().put(MenuEntry.class, entry);
		menu.textProperty().bind(entry.label());
		ListBinding.bindFx(entry.getSubEntries(),menu.getItems(),menuItemFactory,menuItemMapper);
		
		// Update of dynamic sub-entries immediately 
		menu.setOnShowing((e) -> {
			for (MenuEntry entry2 : entry.getSubEntries()) {
				if (entry2.isDynamicSubEntryProvider()) {
					ExecutionEngine.runInNewThread(() -> entry2.updateSubEntries());
				}
			}
		});
		
		return menu;
	};
	
	private static Function<MenuEntry,Node> iconFactory = (entry)->new IconPresenter(entry).getNode(); 
	
	private static TwoParamFunction<MenuEntry,Node,Boolean> iconMapper = (entry,node)-> entry==node.getProperties().get(MenuEntry.class);
	
	/**
	 * Creates a new {@link IconSection} for a top-level {@link MenuEntry}. 
	 */
	private Function<MenuEntry,Node> iconSectionFactory = (entry)-> {
		Pane iconBar = new IconSection().getPane();
		bindSingleIconBar(iconBar,entry);
		return iconBar;
	};
	
	
	/**
	 * Binds the given menu-bar to a group of given menu-entries.
	 * 
	 * @param menubar the menu bar to bound
	 * @param menus to the menu entries
	 */
	public void bindMenuBar(MenuBar menubar,ObservableList<MenuEntry> menus) {
		this.menubar=menubar;
		mBinding = ListBinding.bindFx(menus, menubar.getMenus(),menuFactory,menuItemMapper,noEmptyMenuFilter);
		// Top-level menus pass through noEmptyMenuFilter, so a change in hasSubEntries needs a
		// resync on the FX thread. Only entries present at bind time are watched.
		for (MenuEntry entry : menus) {
			if (entry.isDynamicSubEntryProvider()) {
				//top-level menus need to be watched seperately
				entry.hasSubEntries.addListener((o,was,is)->{
					FXRunner.runLater(()->{
						mBinding.synchronize();
					});
				});
			}
		}
		
	}
	
	/**
	 * Binds the given pane to a group of given menu-entries (icon-bars).
	 * 
	 * @param pane the pane to bound
	 * @param bars to the icon-bars represented by their respective menu entries
	 */
	public void bindIconBars(Pane pane, ObservableList<MenuEntry> bars) {
		this.pane = pane;
		for (MenuEntry bar : bars) 
			this.bars.put(bar, new LinkedList<MenuEntry>(bar.getSubEntries()));

		// A single bar puts its icons straight into the pane. Several bars each get an
		// IconSection, and empty bars are skipped.
		if (bars.size() == 1) {
			MenuEntry bar = bars.get(0);
			bindSingleIconBar(pane, bar);
		} else {
			ListBinding.bindFx(bars, pane.getChildren(),iconSectionFactory,iconMapper,noEmptyMenuFilter);
		}
	}
	
	private MenuItem createMenuItem(MenuEntry entry) {
		// An entry with sub entries becomes a submenu whose items are bound recursively through
		// mapContent.
		if (entry.hasSubEntries()) {
			final Menu subMenu = new Menu();
			subMenu.getProperties().put(MenuEntry.class, entry);
			subMenu.textProperty().bind(entry.label());
			subMenu.setId(entry.id);
			subMenu.disableProperty().bind(entry.enabled.not());
			entry.setContext(JobContextProvider.createContext(entry,menubar));
			mapContent(subMenu,entry);
			return subMenu;
		} 
		
		final MenuItem item;
		if (entry.isToggleable()) {
			item = new CheckMenuItem();
			// Selection flows one way, from the entry to the check item.
			BindUtils.addAndRunListener(entry.selected, (ChangeListener<Boolean>)(o,was,is)->{
			  ((CheckMenuItem)item).setSelected(is);
			});
		}
		else
			item = new MenuItem();
		// Mnemonic parsing is off, so underscores in labels are shown literally.
		item.setMnemonicParsing(false);
		item.setId(entry.id);
		item.getProperties().put(MenuEntry.class, entry);
		item.textProperty().bind(entry.label());
		entry.setContext(JobContextProvider.createContext(entry, menubar));
		item.disableProperty().bind(entry.enabled.not());
		item.setOnAction( (event) -> { entry.run(); });
		return item;
	}
	
	private void mapContent(Menu subMenu, MenuEntry entry) {
		ListBinding.bindFx(entry.getSubEntries(), subMenu.getItems(), menuItemFactory, menuItemMapper);
	}
	
	private void bindSingleIconBar(Pane iconBar, MenuEntry entry) {
		iconBar.getProperties().put(MenuEntry.class, entry);
		ListBinding.bindFx(entry.getSubEntries(),iconBar.getChildren(),iconFactory,iconMapper);
	}
	
	/**
	 * Listener to replace the MenuItem of an entry when it gets or loses its sub entries.
	 */
	private class HasSubListener implements ChangeListener<Boolean> {
		
		private List<MenuItem> parent;
		
		/**
		 * @param parent items list of parent container (menu or menubar)
		 */
		public HasSubListener(List<MenuItem> parent) {
			this.parent=parent;
		}

		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
			// The observable must be a MappingBooleanBinding whose bean is the MenuEntry; any
			// other type throws ClassCastException.
			MappingBooleanBinding binding = (MappingBooleanBinding) o;
			final MenuEntry entry = (MenuEntry) binding.bean;
			final MenuItem item=createMenuItem(entry);
			FXRunner.runLater(() -> {
				// -1 means the entry is no longer in the parent list, and nothing is replaced.
				int pos = -1;
				for (int i=0; i<parent.size(); i++) {
					MenuItem item2 = parent.get(i);
					if (item2.getProperties().get(MenuEntry.class)==entry) {
						pos = i;
						break;
					}
				}

				if (pos>=0) {
					// The item is replaced on the FX thread. The window is then resized to fit,
					// and an item not yet in a shown window is skipped through the caught
					// NullPointerException.
					parent.set(pos,item);
					try {
						item.getStyleableNode().getScene().getWindow().sizeToScene();
					} catch (NullPointerException ne) {
						// not initialized (yet) 
					}
				}
			});
		}
		
	};
}
