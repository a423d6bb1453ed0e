package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.jobs.EditLineRuleJob;
import de.evbenia.views.table.entities.LineDescription;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Line-specific model facade providing table line specific properties to the GUI and
 * integrating the property within the undo manager.
 *
 */
public class LineFacade extends ManagedElement implements IRuleFacade, IChangeListener {

	/**
	 * Separator for the relEdit string, which holds alternating type index and level values, e.g.
	 * "4,1,9,2".
	 */
	private static final String SEP = ",";

	/**
	 * Representation stored within the view configuration (may be {@code null}).
	 */
	public LineDescription desc;

	/**
	 * The table view's controller.
	 */
	public final TableConfigController controller;

	/**
	 * The active rule manager.
	 */
	private final NavRuleManager ruleMgr;

	/**
	 * Property stating whether the corresponding line is editable or not.
	 */
	private BooleanProperty editEnabled = new SimpleBooleanProperty();

	/**
	 * Property stating whether the corresponding line is invisible.
	 */
	private BooleanProperty dontShow = new SimpleBooleanProperty();

	/**
	 * Binding that is true whenever editing this line is enabled and the line is shown.
	 */
	public final BooleanBinding editable = editEnabled.and(dontShow.not());

	/**
	 * Property holding the current background color.
	 */
	public ObjectProperty<Color> bgColor = new SimpleObjectProperty<>();

	/**
	 * Classes that may be edited through this line and the relations editability.
	 */
	public Map<TypeDefinition, Integer> relEditability = new HashMap<>();

	/**
	 * Flag set whenever the line state is currently updated.
	 */
	private boolean refreshing;

	/**
	 * Creates a facade for a single table line.
	 *
	 * @param controller The table view's controller.
	 */
	public LineFacade(TableConfigController controller) {
		this.controller = controller;
		ruleMgr = new NavRuleManager(controller.ctx);
		ruleMgr.addListener(this);
		// The rule is committed first so the description holds the current rule text before the
		// controller rebuilds the line content and persists the table description.
		ruleMgr.mmChangeTrigger.addListener(n -> {

			commitChanges();
			controller.updateLineContent(this);
			controller.persistTableDescription();
		});
	}

	/**
	 * Copies the base type, rule text, edit flag and background color. In the copy, dontShow and
	 * relEditability keep their defaults.
	 */
	public LineFacade copy() {
		LineFacade copy = new LineFacade(controller);
		copy.setBaseType(ruleMgr.getBaseType());
		copy.ruleMgr.applyText(ruleMgr.getText());
		copy.editEnabled.set(editEnabled.get());
		copy.bgColor.set(copyColor(bgColor.get()));

		return copy;
	}

	/**
	 * Returns null for null input, otherwise a new Color with the same components.
	 */
	public static Color copyColor(Color orig) {

		return orig != null ? new Color(orig.getRed(), orig.getGreen(), orig.getBlue(), orig.getOpacity()) : null;
	}

	@Override
	public UndoManager getUndoManager() {
		return controller;
	}

	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	/**
	 * @return A binding representing whether this line is currently editable (true) or not.
	 */
	public BooleanBinding editableProperty() {
		return editable;
	}

	/**
	 * @return {@code true} if this line should not be displayed at all.
	 */
	public boolean dontShow() {
		return dontShow.get();
	}

	public void setDontShow(boolean dontShow) {
		this.dontShow.set(dontShow);
	}

	/**
	 * @return The current background color value.
	 */
	public Color getBGColor() {
		return bgColor.get();
	}

	/**
	 * Updates the background color value.
	 *
	 * @param color New color value (may be {@code null}).
	 */
	public void setBGColor(Color color) {
		bgColor.set(color);
	}

	/**
	 * True only for the first entry of the controller's line rules. A facade not contained in the
	 * list yields -1 and therefore false.
	 */
	public boolean isRootRule() {
		if (controller.lineRules.indexOf(this) == 0) return true;
		else return false;
	}

	public void setBaseType(TypeDefinition td) {

		ruleMgr.setBaseType(td);
	}

	public ParsedRule getParsedRule() {

		return ruleMgr.getParsedRule();
	}

	public TypeDefinition getRootType() {

		return getParsedRule().getBaseType();
	}

	public TypeDefinition getResultingType() {

		return getParsedRule().getResultingType();
	}

	/**
	 * False when the rule resolves to no property.
	 */
	public boolean isToMany() {
		PropertyDefinition pd = getParsedRule().getResultingPropDef();
		if (pd != null && pd.isToMany()) return true;
		else return false;
	}

	/**
	 * Tests whether this line may be edited or not.
	 * @param showMsg Shall a message be logged if the line cannot be edited?
	 * @return {@code true} if required and sufficient information is provided to edit this
	 * line.
	 */
	public boolean checkEditability(boolean showMsg) {

		// The result does not depend on showMsg. showMsg only decides whether an info message is
		// logged, with the checker's error key and parameter as its second line.
		EditabilityCheckResult result = EditabilityTester.testLineRuleEditability(getPath());
		if (showMsg && result.error != null) {
			Message msg = Message.createInfoMessage(EvaluationMessage.CannotEdit);
			msg.secondLineKey = new I18NMessage(result.error, new Object[] {result.param});
			Logger.logMessage(msg);
		}

		return result.isEditable();
	}

	/**
	 * Updates the view configuration information.
	 *
	 * @param desc New description (may be {@code null}).
	 */
	public void refresh(LineDescription desc) {

		// While set, setEditEnabled applies any value without comparing it or checking
		// editability.
		refreshing = true;

		this.desc = desc;
		if (desc != null) {

			ruleMgr.setInitialText(desc.path);
			// The stored flag is kept only if the rule passes the editability check now. The check
			// logs nothing here.
			editEnabled.set(desc.isEditEnabled && checkEditability(false));

			MetaModelManager mmm = controller.getMmm();

			// Pairs of "typeIndex,level" are merged into the existing map, e.g. "4,1,9,2" maps
			// type 4 to 1 and type 9 to 2. Parsing stops at a non-number, an unknown type or an
			// index without a level. Pairs read before that point are kept. An empty string yields
			// one empty token, which ends the loop at once.
			String[] split = desc.relEdit.split(SEP);
			for (int i = 0; i < split.length;) {

				try {
					int index = Integer.parseInt(split[i++]);
					TypeDefinition td = mmm.getUserType(index);
					if (td == null || !(i < split.length)) break;
					relEditability.put(td, Integer.parseInt(split[i]));
					i++;
				} catch (NumberFormatException e) {
					break;
				}
			}

			// Writes relEdit back using each type's id and drops entries with level 0.
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<TypeDefinition, Integer> entry : relEditability.entrySet()) {

				if (entry.getValue() != 0) {
					if (sb.length() != 0) sb.append(SEP);
					sb.append(entry.getKey().id).append(SEP).append(entry.getValue());
				}
			}
			desc.relEdit = sb.toString();

			if (desc.lineColor != null) {

				// RGB values are 0–255, and an optional fourth value is opacity in percent. For
				// example, {255,128,0,50} gives (1.0, about 0.502, 0.0, 0.5). Three values give an
				// opaque color. A null array leaves bgColor unchanged.
				double opacity = desc.lineColor.length > 3 ? desc.lineColor[3]/100.0 : 1;
				bgColor.set(new Color(desc.lineColor[0]/255.0, desc.lineColor[1]/255.0, desc.lineColor[2]/255.0, opacity));
			}
		}

		refreshing = false;
	}

	/**
	 * Applies all changes stored within the LineFacade to the LineDescription.
	 *
	 * @return {@code true} if a rule is stored within this facade.
	 */
	public boolean commitChanges() {

		// Creates a description on first commit, so later fields always have a target.
		if (desc == null) desc = new LineDescription();

		desc.path = ruleMgr.getTextForSave();
		desc.isEditEnabled = editEnabled.get();

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<TypeDefinition, Integer> entry : relEditability.entrySet()) {

			if (entry.getValue() != 0) {
				if (sb.length() != 0) sb.append(SEP);
				sb.append(entry.getKey().id).append(SEP).append(entry.getValue());
			}
		}
		desc.relEdit = sb.toString();

		Color color = getBGColor();
		if (color != null) {

			// Three entries when fully opaque, four otherwise. Values are truncated, so 0.502
			// becomes 128 and opacity 0.505 becomes 50.
			desc.lineColor = new int[color.getOpacity() == 1 ? 3 : 4];
			desc.lineColor[0] = (int) (color.getRed() * 255);
			desc.lineColor[1] = (int) (color.getGreen() * 255);
			desc.lineColor[2] = (int) (color.getBlue() * 255);

			if (color.getOpacity() != 1) desc.lineColor[3] = (int) (color.getOpacity() * 100);
		} else {
			desc.lineColor = null;
		}

		// Returns false for a null or blank rule, although the other fields have already been
		// written.
		if (desc.path == null || desc.path.trim().isEmpty()) return false;
		else return true;
	}

	@Override
	public BooleanExpression enablement() {

		return controller.getEditableProperty();
	}

	@Override
	public CommandType getEditJobCommand() {
		return EditLineRuleJob.COMMAND;
	}

	@Override
	public void applyEdit(String old, String current) {

		// Only the previous text is passed to the job. The current text is not used here.
		JobContext ctx = new JobContext(this);
		ctx.params = old;
		EditLineRuleJob.COMMAND.execute(ctx);
	}

	/**
	 * Enables / disables the line attached to this facade.
	 *
	 * @param newValue New value (editability state).
	 * @param showErrorMessage Shall messages describing a disallowed setting be logged ({@code true})?
	 * @return {@code true} if the editability changed.
	 */
	public boolean setEditEnabled(boolean newValue, boolean showErrorMessage) {

		boolean old = editEnabled.get();
		// Applies during refresh, or when the value differs and is either a disable or an enable
		// that passes the editability check. Disabling is never checked.
		if (refreshing || (old != newValue && (!newValue || checkEditability(showErrorMessage)))) {

			editEnabled.set(newValue);
		}

		// True only if the stored value actually changed.
		return old ^ editEnabled.get();
	}

	/**
	 * Allows manual editing of this property.
	 * @param editable new Editability state.
	 */
	public void setEditable(boolean editable) {
		// Sets the flag without comparison or editability check.
		this.editEnabled.set(editable);
	}

	@Override
	public II18nMsg getDescription() {

		return I18NKeys.lineTitle;
	}

	@Override
	public String toString() {
		return "LF: " + ruleMgr.getText();
	}

}
