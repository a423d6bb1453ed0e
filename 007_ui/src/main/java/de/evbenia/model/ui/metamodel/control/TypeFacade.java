package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.jobs.NewElementJob;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.transactions.CreateNewMMRelationTransaction;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * Editable stand-in of a type in the metamodel editor. Edits stay in the facade until the
 * metamodel modifier writes them to the type definition (the update methods).
 */
public class TypeFacade extends ManagedElement implements IFacade<TypeDefinition> {

	public final MMEditorController controller;

	/**
	 * The definition; a new type gets a fresh one that joins the metamodel when it is created.
	 */
	public TypeDefinition td;

	private boolean refreshing;

	/**
	 * Outside refresh the name is adapted by the controller to a valid one no other type has. A
	 * name bound to the default text of a new type is released by the first rename.
	 */
	public final StringProperty name = new SimpleStringProperty("") {
		@Override
		public void set(String newValue) {
			if (isBound())
				unbind();
			super.set(refreshing || newValue == null ? newValue : controller.adaptTypeName(newValue, TypeFacade.this));
		}
	};

	/**
	 * Rule giving the text of an element (the type's string representation).
	 */
	public final StringProperty display = new SimpleStringProperty();

	public final StringProperty desc = new SimpleStringProperty();

	public final StringProperty responsible = new SimpleStringProperty();

	public final ObjectProperty<TypeDefinition> hostType = new SimpleObjectProperty<>();

	/**
	 * Position in the editor.
	 */
	public final ObjectProperty<Point2D> loc = new SimpleObjectProperty<>(Point2D.ZERO);

	/**
	 * Whether the type was created in this editing session.
	 */
	public boolean isNew;

	public Color color = ColorUtil.nextColor();

	/**
	 * Parent/children self-relation: 0 none, 1 a single parent, 2 several parents.
	 */
	public int prntChld;

	/**
	 * Set for a type the user may not read.
	 */
	public boolean dontShow;

	public int history;

	/**
	 * The properties of base types, ending with the "new" placeholder.
	 */
	public final TransactionalList<PropertyFacade> props = new TransactionalList<>();

	/**
	 * The properties the user may read.
	 */
	public final TransactionalList<PropertyFacade> visibleProps = new TransactionalList<>();

	private final ListRefreshHelper<PropertyDefinition, PropertyFacade> propRefresher = new ListRefreshHelper<PropertyDefinition, PropertyFacade>() {
		@Override
		public PropertyFacade createNewFacade(PropertyDefinition pd) {
			PropertyFacade pf = pd.getType() instanceof ControlledPathTypeDefinition ? new CPathFacade(TypeFacade.this) : new PropertyFacade(TypeFacade.this);
			pf.pd = pd;
			pf.refresh();
			return pf;
		}
	};

	/**
	 * @param td The type, or null for a new type.
	 */
	public TypeFacade(MMEditorController controller, TypeDefinition td) {
		this.controller = controller;
		props.enableNewElement(list -> new NewPropertyFacade());
		ListBinding.bind(props, visibleProps, p -> !p.dontShow);
		if (td != null) {
			this.td = td;
			refresh();
		} else {
			// The name is written to the definition when the type is created or renamed.
			this.td = new TypeDefinition();
			this.td.setName("");
		}
	}

	@Override
	public TypeDefinition getElement() {
		return td;
	}

	public String getName() {
		return name.get();
	}

	/**
	 * @return The facade of the property of that name, null if there is none or it is deleted.
	 */
	public PropertyFacade getPropFacade(String name) {
		for (PropertyFacade pf : props.getElementsWithoutNew()) {
			if (!pf.isDeleted() && name.equals(pf.getName()))
				return pf;
		}
		return null;
	}

	public void setLocation(Point p) {
		loc.set(new Point2D(p.x, p.y));
	}

	public Point getLocationInt() {
		return new Point((int) loc.get().getX(), (int) loc.get().getY());
	}

	public RelationFacade createNewRelation(TypeFacade other) {
		return CreateNewMMRelationTransaction.registerRelation(other, this);
	}

	@Override
	public void refresh() {
		refreshing = true;
		name.set(td.getName());
		refreshing = false;
		display.set(td.getStringRep());
		desc.set(td.info);
		responsible.set(td.responsible);
		hostType.set(td.hostType);
		loc.set(new Point2D(td.x, td.y));
		if (td.color != null)
			color = Color.web(td.color);
		history = td.history;
		// The relations of the type set it again.
		prntChld = 0;
		dontShow = td.getProtector() != null && !td.getProtector().isReadEnabled();

		List<PropertyFacade> temp = props.getElementsWithoutNew();
		propRefresher.refresh(td.getSimpleProperties(), temp);
		temp.add(props.getNewElement());
		props.setAll(temp);
	}

	/**
	 * Each property takes back a type changed in this session, so that the modifier converts
	 * the values from the original type.
	 */
	public void aboutToImplementChanges() {
		for (PropertyFacade pf : props.getElementsWithoutNew())
			pf.aboutToImplementChanges();
	}

	public void updateName() {
		td.setName(getName());
	}

	public void updateDisplay() {
		td.setStringRep(display.get());
	}

	public void updateLocation() {
		td.x = loc.get().getX();
		td.y = loc.get().getY();
	}

	public void updateColor() {
		td.color = ColorUtil.getColorString(color);
	}

	public void updateDescription() {
		td.info = desc.get();
	}

	public void updateResponsible() {
		td.responsible = responsible.get();
	}

	public void updateHistory() {
		td.history = history;
	}

	/**
	 * The "new" placeholder of the properties: when it is first used, its creation is recorded
	 * under {@link PropertyChangeEvent#created}, which the modifier reads to create the property.
	 */
	private class NewPropertyFacade extends PropertyFacade {

		NewPropertyFacade() {
			super(TypeFacade.this);
		}

		@Override
		public boolean use(UndoManager mgr) {
			if (!super.use(null))
				return false;
			NewElementJob job = new NewElementJob() {
				@Override
				public II18nMsg getMsg() {
					return new I18NMessage(PropertyChangeEvent.created, NewPropertyFacade.this.name);
				}
			};
			job.element = this;
			if (mgr != null)
				mgr.addAndCommitTransaction(job);
			return true;
		}
	}
}
