/*
 * Derives, for one imported cell, a status message and a state id string that describe what the
 * merge will do with that cell. updateStatus reads the line flags (suspect, ignored, deleted,
 * wasDeleted), then the cell's element wrapper, the line's candidates and the merge key, and
 * writes title and stateProp. The query methods, such as getDeletionState, getAssignmentState and
 * the can* checks, read the same cell, line and wrapper. Because wrapper is assigned only inside
 * updateStatus, and only after the line-flag checks pass, the methods that read it reflect the
 * last run that got that far.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.importing.I18NKeys;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CellStatus {

	/**
	 * Return values of getDeletionState; deleted is checked before wasDeleted, so IS_DELETED wins
	 * when both flags are set.
	 */
	public static final int NOT_IS_OR_WAS_DELETED = 0;

	public static final int IS_DELETED = 1;

	public static final int WAS_DELETED = 2;

	/**
	 * Return values of getAssignmentState; they reuse the numbers 0 to 2 of the deletion
	 * constants, so the two sets are only meaningful with their own method.
	 */
	public static final int NO_CANDIDATE = 0;

	public static final int HAS_ONE_CANDIDATE = 1;

	public static final int HAS_MULTIPLE_CANDIDATES = 2;

	/**
	 * State ids written to stateProp by updateStatus; getStateId returns whichever was set last.
	 */
	private static final String IGNORE = "status-ignore";

	private static final String NOT_FOUND = "status-not-found";

	private static final String DONT_CUT = "status-dont-cut";

	private static final String SUSPECT = "status-suspect";

	private static final String AUTO_JOINED = "status-auto-joined";

	private static final String NO_CHANGE = "status-no-change";

	private static final String HAS_CANDIDATE = "status-has-candidate";

	private static final String DO_NOT_RELATE = "status-do-not-relate";

	private static final String NEW_ELEMENT = "status-new-element";

	private static final String TEXT_CHANGE = "status-changed-text";

	public final EvaluationContext ctx;

	public CellWrapper cell;

	/**
	 * Assigned only in updateStatus after the line-flag checks pass; a later run that stops at a
	 * line flag leaves the previous value in place.
	 */
	public ImportElementWrapper wrapper;

	/**
	 * Cleared at the start of updateStatus; isReadyForAction treats a non-null title as the sign
	 * that a status message exists.
	 */
	public String title;


	public CellStatus(CellWrapper cellWrapper, EvaluationContext ctx) {
		this.cell = cellWrapper;
		this.ctx = ctx;
	}

	/**
	 * Starts as an empty string, but updateStatus sets it to null when the cell has no element
	 * wrapper.
	 */
	public StringProperty stateProp = new SimpleStringProperty("");

	public String getStateId() {
		return stateProp.get();
	}

	public TypedElement getElement() {
		return wrapper != null ? (TypedElement) wrapper.getElement() : null;
	}

	public TypeDefinition getType() {
		return wrapper != null ? wrapper.segment.getType() : null;
	}

	public boolean isReadyForAction() {
		if (title != null) { return true; }
		return false;
	}

	public MergeCriterion getMergeCriterion() {
		return wrapper != null ? wrapper.mergeCriterion : null;
	}

	public void resetToImportedValue(LineWrapper line) {
		line.resetToImportedValue(cell.cm);
	}

	/**
	 * True only for a line that is not suspect, ignored, deleted or wasDeleted and whose cell
	 * reports a value differing from the original.
	 */
	public boolean isNotOriginalValue() {
		if (isLineNotSuspectOrToBeIgnored()) {
			if (!cell.line.deleted && !cell.line.wasDeleted) {
				if (cell.isNotOriginalValue()) { return true; }
			}
		}
		return false;
	}

	/**
	 * Unlike isNotOriginalValue, the deletion flags are not checked here.
	 */
	public boolean isNotImportedValue() {
		if (isLineNotSuspectOrToBeIgnored()) {
			if (cell.isNotImportedValue()) { return true; }
		}
		return false;
	}

	public boolean isLineNotSuspectOrToBeIgnored() {
		if (!cell.line.suspect && !cell.line.ignored) { return true; }
		return false;
	}

	public int getDeletionState() {
		int state = NOT_IS_OR_WAS_DELETED;
		if (cell.line.deleted) {
			state = IS_DELETED;
		} else if (cell.line.wasDeleted) {
			state = WAS_DELETED;
		}
		return state;
	}

	/**
	 * Example: no element and exactly one candidate gives HAS_ONE_CANDIDATE; an element plus one
	 * candidate gives NO_CANDIDATE; two or more candidates give HAS_MULTIPLE_CANDIDATES whether or
	 * not an element is set.
	 */
	public int getAssignmentState() {
		int state = NO_CANDIDATE;
		List<IElement> candidates = getValidCandidates();
		if (!hasElement() && candidates.size() == 1) {
			state = HAS_ONE_CANDIDATE;
		} else if (candidates.size() > 1) {
			state = HAS_MULTIPLE_CANDIDATES;
		}
		return state;
	}

	public boolean isAssignToNewCandidate() {
		if (wrapper != null && wrapper.isAssignToNewCandidate()) { return true; }
		return false;
	}

	/**
	 * Only a relation cell on a line whose type filter matches can toggle creation, and only when
	 * its wrapper lacks an element, the cell is not check-only and the imported value is not the
	 * default.
	 */
	public boolean canSwitchCreationNewElements() {
		if (!cell.line.typeFilterDoesNotMatch && cell.isRelation() && wrapper != null) {
			if (!wrapper.hasElement() && !cell.isCheckOnly() && !cell.getImported().isDefault()) { return true; }
		}
		return false;
	}

	public boolean canCreateNewElements() {
		if (wrapper != null && wrapper.canCreateNewElements()) { return true; }
		return false;
	}

	public boolean hasElement() {
		if (getElement() != null) { return true; }
		return false;
	}

	/**
	 * For the line's base wrapper, raw candidates come first. If those are empty, or this is
	 * another wrapper, the line's valid candidates for this wrapper are used unless the type
	 * filter does not match. Falls back to an empty list rather than null.
	 */
	public List<IElement> getValidCandidates() {
		List<IElement> candidates = null;
		if (wrapper == cell.line.base) {
			candidates = cell.line.getRawCandidates();
			if (!candidates.isEmpty()) { return candidates; }
		}
		if (!cell.line.typeFilterDoesNotMatch) {
			candidates = cell.line.getValids(wrapper);
			if (candidates != null) { return candidates; }
		}
		return Collections.emptyList();
	}

	public String getOriginal() {
		return cell.getFormattedOriginal();
	}

	public String getImported() {
		return cell.getImportedString();
	}

	public boolean canUnassign() {
		if (wrapper != null && wrapper.canUnassign()) { return true; }
		return false;
	}

	/**
	 * Unrelating needs this relation cell's wrapper to hold an element while the line's base
	 * wrapper has none.
	 */
	public boolean canUnrelate() {
		if (cell.isRelation() && wrapper != null && wrapper.hasElement() && !cell.line.base.hasElement()) { return true; }
		return false;
	}

	/**
	 * Checks run in priority order and the first match wins: line flags, then raw candidates, then
	 * a missing wrapper, then the merge-criteria branch, then the plain element and text checks.
	 */
	public void updateStatus() {
		title = null;
		String state = null;
		if (cell.line.suspect) {
			title = I18NMessages.getMessage(I18NKeys.lineIsSuspect);
			state = SUSPECT;
		} else if (cell.line.ignored) {
			title = I18NMessages.getMessage(I18NKeys.lineIsIgnored);
			state = IGNORE;
		} else if (cell.line.deleted) {
			title = I18NMessages.getMessage(I18NKeys.cutFromParent, cell.line.base.getElement());
			state = NOT_FOUND;
		} else if (cell.line.wasDeleted) {
			title = I18NMessages.getMessage(I18NKeys.keepExisting, cell.line.base.getElement());
			state = DONT_CUT;
		}
		// Line-flag states return before wrapper is refreshed, so wrapper keeps whatever a
		// previous run set.
		if (state != null) {
			stateProp.set(state);
			return;
		}
		wrapper = cell.getElementWrapper();
		// Raw candidates on the line mark the cell suspect, whatever the wrapper holds.
		if (!cell.line.getRawCandidates().isEmpty()) {
			title = I18NMessages.getMessage(I18NKeys.suspectCandidate);
			stateProp.set(SUSPECT);
			return;
		}
		// With no wrapper, state is still null here, so stateProp is set to null and title stays
		// null.
		if (wrapper == null) {
			stateProp.set(state);
			return;
		}
		// Runs for a wrapper without an element, or when the cell has merge criteria; if none of
		// its cases sets a state, control falls through to the checks after it.
		if (!wrapper.hasElement() || cell.hasMergeCriteria()) {
			if ("EMPTY_RELATION".equals(wrapper.mergeKey)) {
				if (wrapper.getElement() == null) {
					title = I18NMessages.getMessage(I18NKeys.emptyText);
					state = NO_CHANGE;
				} else {
					title = I18NMessages.getMessage(I18NKeys.emptyMergeCriteria, wrapper.getElement());
					state = TEXT_CHANGE;
				}
			} else if (cell.isRelation() && wrapper.segment.operand.isToManyRelationPath()) {
				// Example: candidates {A, B, N}, where N is not a TypedElement, and existing {B,
				// C}. A goes to toBeAdded, N to toBeCreated, C to toBeCut, and B is unchanged. The
				// title joins the three messages with commas, and the state is HAS_CANDIDATE if
				// creation is allowed, otherwise TEXT_CHANGE.
				List<IElement> candidates = cell.line.getValids(wrapper);
				List<IElement> toBeCut = new ArrayList<>();
				List<IElement> toBeAdded = new ArrayList<>();
				List<IElement> toBeCreated = new ArrayList<>();
				List<TypedElement> existing = wrapper.getExisting(ctx);
				if (!candidates.isEmpty()) {
					for (IElement te : candidates) {
						if (!existing.contains(te)) {
							// candidates that are not yet typed elements still have to be created
							if (!(te instanceof TypedElement)) {
								toBeCreated.add(te);
							} else {
								toBeAdded.add(te);
							}
						}
					}
					for (IElement te : existing) {
						if (!candidates.contains(te)) {
							toBeCut.add(te);
						}
					}
					if (toBeAdded.isEmpty() && toBeCut.isEmpty() && toBeCreated.isEmpty()) {
						title = I18NMessages.getMessage(I18NKeys.allElementsAlreadyRelated);
						state = NO_CHANGE;
					} else {
						StringBuilder sb = new StringBuilder();
						if (!toBeAdded.isEmpty()) {
							sb.append(I18NMessages.getMessage(I18NKeys.elementWillBeAdded,
									CellWrapper.getJoinedElement(toBeAdded, cell.getFormatter())));
						}
						if (!toBeCut.isEmpty()) {
							if (sb.length() > 0) {
								sb.append(", ");
							}
							sb.append(I18NMessages.getMessage(I18NKeys.elementWillBeCut,
									CellWrapper.getJoinedElement(toBeCut, cell.getFormatter())));
						}
						if (!toBeCreated.isEmpty()) {
							if (sb.length() > 0) {
								sb.append(", ");
							}
							IElement txt = CellWrapper.getJoinedElement(toBeCreated, cell.getFormatter());
							if (!wrapper.canCreateNewElements()) {
								sb.append(I18NMessages.getMessage(I18NKeys.newElementsWillBeIgnored, txt));
							} else {
								sb.append(I18NMessages.getMessage(I18NKeys.newElementsWillBeCreated, txt));
							}
						}
						title = sb.toString();
						// When only new elements are pending, the state is NEW_ELEMENT if creation
						// is allowed and DO_NOT_RELATE if not; the all-empty case was handled
						// above.
						state = !toBeCreated.isEmpty() && wrapper.canCreateNewElements()
								? (toBeAdded.isEmpty() && toBeCut.isEmpty() ? NEW_ELEMENT : HAS_CANDIDATE)
								: (toBeAdded.isEmpty() && toBeCut.isEmpty() ? DO_NOT_RELATE : TEXT_CHANGE);
					}
				} else {
					// No valid candidates means every existing related element is cut; the message
					// differs for one element versus several.
					if (existing.isEmpty()) {
						title = I18NMessages.getMessage(I18NKeys.emptyText);
						state = NO_CHANGE;
					} else {
						if (existing.size() == 1) {
							title = I18NMessages.getMessage(I18NKeys.elementWillBeCut,
									CellWrapper.getJoinedElement(existing, cell.getFormatter()));
						} else {
							title = I18NMessages.getMessage(I18NKeys.allElementsWillBeCut,
									CellWrapper.getJoinedElement(existing, cell.getFormatter()));
						}
						state = TEXT_CHANGE;
					}
				}
			} else if (wrapper.hasElement()) {
				// An explicit dontRelate beats auto-assignment, which beats a missing base
				// connection, which beats a changed relation.
				if (wrapper.dontRelate) {
					title = I18NMessages.getMessage(I18NKeys.dontRelate, wrapper.getElement());
					state = DO_NOT_RELATE;
				} else if (wrapper.isAutoAssigned()) {
					if (cell.isRelation()) {
						title = I18NMessages.getMessage(I18NKeys.autoJoined, wrapper.getElement());
					} else {
						title = I18NMessages.getMessage(I18NKeys.lineElementReused, wrapper.getElement());
					}
					state = AUTO_JOINED;
				} else if (wrapper.isNotConnected()) {
					title = I18NMessages.getMessage(I18NKeys.matchCandidatesNoBase, wrapper.getElement());
					state = AUTO_JOINED;
				} else if (cell.isRelation() && wrapper.isDifferent(ctx)) {
					String existing = CellWrapper.getJoinedElement(wrapper.getExisting(ctx), cell.getFormatter()).getStringValue();
					title = I18NMessages.getMessage(I18NKeys.relationWillBeReplaced, existing, wrapper.getElement());
					state = TEXT_CHANGE;
				} else {
					title = I18NMessages.getMessage(I18NKeys.noChange, wrapper.getElement());
					state = NO_CHANGE;
				}
			} else if (cell.isRelation() && !wrapper.canCreateNewElements()) {
				title = I18NMessages.getMessage(I18NKeys.creationOfNewIsSwitchedOff, getType().getName());
				state = DO_NOT_RELATE;
			} else if (wrapper.isAssignToNewCandidate()) {
				title = I18NMessages.getMessage(I18NKeys.assignToNewlyCreatedCandidate);
				state = HAS_CANDIDATE;
			} else if (wrapper.isAssignToNew()) {
				if (cell.isRelation()) {
					title = I18NMessages.getMessage(I18NKeys.assignToNewlyCreated, wrapper.getTypeName());
					state = AUTO_JOINED;
				} else if (cell.isTextChangedForNew()) {
					title = I18NMessages.getMessage(I18NKeys.willOverwriteText, cell.line.getType().getName());
					state = TEXT_CHANGE;
				} else {
					title = I18NMessages.getMessage(I18NKeys.noChange);
					state = NO_CHANGE;
				}
			} else if (cell.line.hasValids(wrapper)) {
				title = I18NMessages.getMessage(I18NKeys.matchCandidatesAvailable, wrapper.getTypeName());
				state = HAS_CANDIDATE;
			}
			if (state != null) {
				stateProp.set(state);
				return;
			}
		}
		// Reached when the wrapper holds an element and the cell has no merge criteria, or when
		// the branch above set no state.
		if (wrapper.hasElement()) {
			if (cell.isTextChanged(ctx)) {
				// A changed text on a check-only cell gets DO_NOT_RELATE, and its message shows
				// the original value instead of the element.
				if (cell.isCheckOnly()) {
					title = I18NMessages.getMessage(I18NKeys.showOnlyIsSet, getOriginal());
					state = DO_NOT_RELATE;
				} else {
					title = I18NMessages.getMessage(I18NKeys.textChangeTo, wrapper.getElement());
					state = TEXT_CHANGE;
				}
			} else {
				title = I18NMessages.getMessage(I18NKeys.noChange, wrapper.getElement());
				state = NO_CHANGE;
			}
		} else if (cell.isRelation() && !wrapper.canCreateNewElements()) {
			title = I18NMessages.getMessage(I18NKeys.dontCreateRelLabel, wrapper.getTypeName());
			state = DO_NOT_RELATE;
		} else {
			title = I18NMessages.getMessage(I18NKeys.noMatchFound, wrapper.getTypeName());
			state = NEW_ELEMENT;
		}
		stateProp.set(state);
	}

	@Override
	public String toString() {
		return new StringBuilder("CellState: ").append(stateProp.get()).toString();
	}
}
