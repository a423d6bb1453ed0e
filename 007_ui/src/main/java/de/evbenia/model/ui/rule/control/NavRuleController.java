package de.evbenia.model.ui.rule.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyEvent;

/**
 * Controller for the navigation rule editor components. Provides a content assistance.
 */
public class NavRuleController {

	/** The current manager. */
	NavRuleManager mgr;
	
	/** The current validation context. */
	ValidationContext ctx;
	
	/** Internal content assist provider. */
	private NavRuleProposalProvider provider;
	
	/** Internal content assist processor. */
	private NavRuleProposalProcessor processor;

	// PROPOSALS
	
	
	/** The root item of the tree view. */
	public final TreeItem<NavRuleProposal> proposalRoot = new TreeItem<>();
	
	/** The proposal list of the list view. */
	public final TransactionalList<NavRuleProposal> proposalList = new TransactionalList<>();
	
	/** Toggles tree or list rendering. */
	public final BooleanProperty showTree = new SimpleBooleanProperty(true);
	
	/** 
	 * The remaining navigation components (e.g. relations and properties) 
	 * that are not allowed in the context of the filter expression.
	 */
	public final TransactionalList<NavRuleProposal> otherTokens = new TransactionalList<>();
	
	
	/**
	 * Constructor.
	 * 
	 * @param mgr The manager that represents the observable <code>NavRule</code> text.
	 */
	public NavRuleController(NavRuleManager mgr) {
		
		// Assertions run only with -ea; otherwise a null manager fails at the next line with a
		// NullPointerException.
		assert mgr != null : "NavRuleController needs a manager";
		
		this.ctx = mgr.getContext();
		this.mgr = mgr;

		// Listeners are added before provider and processor exist, but nothing fires until
		// setOffset(0) below.
		addChangeListeners();
		
		// Both must exist before setOffset(0), because the offset listener ends in
		// setCurrentAndCaret, whose finally block writes into both.
		this.provider = new NavRuleProposalProvider(this);
		this.processor = new NavRuleProposalProcessor(this);
		
		// Offset starts at -1, so setting 0 is a real change and fires the listener that computes
		// current and caret.
		setOffset(0);
	}

	
	/**
	 * Constructor for a non-editing controller based on a fresh manager
	 * within the global validation context.
	 * 
	 * @param td The base type of the rule
	 */
	public NavRuleController(TypeDefinition td) {
		
		// Non-editing: no change listeners and no processor, so isForEditing() is false and
		// setOffset(0) does not run setCurrentAndCaret.
		VariablesManager varMgr = (VariablesManager) StartUpManager.getDefault().getEnv()
				.getComponent("VariablesManager");
		
		this.ctx = new ValidationContext(varMgr.globalContext.validationCtx);
		this.mgr = new NavRuleManager(ctx);
		this.mgr.setBaseType(td);
		
		this.provider = new NavRuleProposalProvider(this);
		
		setOffset(0);
	}

	
	/**
	 * Only the upper bound is clamped to the text length; text "a.b" turns set(5) into 3. Callers
	 * must keep offsets non-negative.
	 */
	IntegerProperty offset=new SimpleIntegerProperty(-1) {
		@Override
		public void set(int newValue) {
			int max = mgr.getText().length();
			if (newValue>max)
				newValue=max;
			super.set(newValue);
		}
	};
	
	private RulePartition current;
	private int caret=0;
	
	private Consumer<List<RulePartition>> refresher;
	/**
	 * The refresher must be assigned before this listener is registered; bindPartitions does that.
	 */
	private InvalidationListener partitionRefresher = o -> refresher.accept(mgr.getPartitions());

	
	/**
	 * Tests whether this controller is used for editing rules.
	 * 
	 * @return <code>true</code> in case of editing otherwise <code>false</code>
	 */
	public boolean isForEditing() {
		
		if (processor!=null)
			return true;
		
		return false;
	}
	
	
	public boolean isSameMgr(NavRuleManager mgr) {
		
		if (this.mgr == mgr)
			return true;
		
		return false;
	}
	
	
	/**
	 * Binding of the manger partition list to an external consumer. The
	 * binding is immediately updated with the current state of the partition list.
	 * 
	 * @param refresher The consumer that should be called upon changes
	 */
	public void bindPartitions(Consumer<List<RulePartition>> refresher) {
		
		this.refresher = refresher;
		
		BindUtils.addAndRunListener(mgr.getPartitions(), partitionRefresher);
	}
	
	
	/**
	 * Binds the offset position of the cursor (caret) into the text to an
	 * an external consumer.
	 * 
	 * @param adjuster The consumer to be called
	 */
	public void bindCaretAdjuster(Consumer<Integer> adjuster) { 	
		BindUtils.addAndRunListener(offset, (InvalidationListener) 
				o -> FXRunner.run(() -> adjuster.accept(getOffset())));
	}
	
	
	/**
	 * Provides the base type of the underlying rule expression.
	 * 
	 * @return The basic type.
	 */
	public TypeDefinition getType() {
		return mgr.getBaseType();
	}
	
	/**
	 * Provides the current offset of the edtior's cursor.
	 * @return The unchanged offset
	 */
	public int getOffset() {
		return offset.get();
	}
	
	/**
	 * Explicitly sets a new offset position for the editors cursor.
	 * 
	 * @param offset The new offset (if it is valid)
	 */
	public void setOffset(int offset) {
		this.offset.set(offset);
	}
	
	

	
	private boolean isWhiteSpace(RulePartition p) {
		
		if (p.token==Tokens.WS || p.token==Tokens.NL)
			return true;
		
		return false;
	}
	

	/**
	 * Every real offset change recomputes current, caret, regular and the bracket stack.
	 */
	private final InvalidationListener changeListener = o -> setCurrentAndCaret();
	
	private InvalidationListener textListener;
	
	
	/**
	 * Adds internal listener necessary for proper grammar processing of the text and
	 * positioning of the editor's cursor.
	 */
	private void addChangeListeners() {
		
		offset.addListener(changeListener);
		// Shrinking text pulls the offset back to the new end, which in turn refreshes current and
		// caret.
		mgr.text.addListener(textListener = (InvalidationListener) o -> {

			int l = mgr.getText().length();
			if (getOffset()>l)
				setOffset(l);
		});
	}
	

	/**
	 * Disposes all resources attached to this controller.
	 */
	public void dispose() {
		
		offset.removeListener(changeListener);
		if (textListener!=null)
			mgr.text.removeListener(textListener);
		mgr.getPartitions().removeListener(partitionRefresher);
		mgr.releasePartitions();
		provider.dispose();
	}
	

	/**
	 * Applies the edit. The text of the underlying rule wil be updated.
	 */
	public void applyEdit() {
		
		mgr.applyEdit();
	}
	

	/**
	 * Sets a new text for the underlying manager.
	 * 
	 * @param text The new (valid) text to assign
	 */
	public void applyText(String text) {
		mgr.applyText(text);
	}
	
	
	/**
	 * Provides the text of the underlying rule or expression.
	 * 
	 * @return The text of this rule
	 */
	public String getText() {
		return mgr.getText();
	}
	

	/**
	 * Moves cursor to the left
	 */
	public void moveLeft() {
		
		// A typed filter key still cached is consumed first; only when none is left does the caret
		// move.
		if (!provider.removeCachedKey()) {
			
			int newOffset = getOffset();
			
			// Inside TEXT move one character; elsewhere jump to the partition start. At the first
			// position jump over the whole previous partition.
			if (current!=null && !isFirstPosition()) {
				
				if (current!=null && current.token==Tokens.TEXT)
					newOffset--;
				else
					newOffset-=caret;
			}
			else {
				
				RulePartition partition = getPreviousPartition(current);
				if (partition!=null) {
					newOffset-=partition.getText().length();
				}
			}
			
			// Negative results are dropped, so the caret stays at 0.
			if (newOffset>=0)
				setOffset(newOffset);
		}
		
		provider.filter();
	}
	

	/**
	 * Moves cursor to the right
	 */
	public void moveRight() {
		
		int newOffset = getOffset();
		
		// TEXT moves one character; other tokens jump to their end, e.g. "name" with caret 1 moves
		// by 4-1=3.
		if (current!=null && !isLastPosition()) {
			
			if (current.token==Tokens.TEXT)
				newOffset++;
			else 
				newOffset+=current.getText().length()-caret;
		}
		else {
			
			RulePartition partition = getNextPartition(current);
			if (partition!=null) {
				newOffset+=partition.getText().length();
			}
		}
		
		if (newOffset<=mgr.getText().length())
			setOffset(newOffset);
		
		provider.filter();
	}
	

	/**
	 * Selects new partition (in rendering context)
	 * 
	 * @param target The targeted offset position
	 */
	public void selectPartition(int target) {
		
		// Maps a target offset onto the partitions. A boundary belongs to the earlier partition
		// (rest<=l). If the target lies past the text, the offset is left as it is.
		int offset=0;
		int rest=target;

		for (RulePartition s : mgr.getPartitions()) {
			
			int l = s.getText().length();
			if (rest>l) {
				offset+=l;
				rest-=l;
			}
			else {
				
				// Non-TEXT tokens snap: for "abc", target 2 gives 2>1.5, so the offset becomes 3,
				// and target 1 gives 0.
				if (s.token==Tokens.TEXT)
					offset += rest;  // text is editable :-)
				else if (rest>l/2.0)
					offset += l; // ... go behind large tokens
				
				setOffset(offset);
				break;
			}
		}
	}
	
	
	/**
	 * Deletes a partition. The action and deletion depends on the currently selected text piece.
	 * 
	 * @param back The direction of deletion
	 */
	public void deletePartition(boolean back) {
		
		if (current!=null) {
			
			if (back) {

				// Backward deletion: first a character inside TEXT/NUMBER, then a cached key, then
				// whole partitions.
				if (!deleteChar(back)) {

					if (provider.removeCachedKey()) {

						provider.filter();
					}
					else if (current.token==Tokens.DOT) {
						moveLeft();
						deletePartition(!back);
					}
					else if (current.token==Tokens.FUNCTION) {
						deleteCurrentPartition();
						moveRight();
						deleteCurrentPartition();
					}
					else if (Tokens.surrounding.contains(current.token)) {
						deletePair(back);
					}
					else {
						if (!isFirstPosition()) {
							deleteCurrentPartition();
						}
						else {
							
							// Stops the recursion once the first partition is reached.
							if (!mgr.getPartitions().isEmpty() && mgr.getPartitions().get(0)!=current) {
								moveLeft();
								deletePartition(back);
							}
						}
					}
				}
			}
			else {
				// Forward deletion moves onto the next partition, skipping a dot, and deletes
				// backwards from there.
				if (!deleteChar(back)) {

					if (isPos0()) {
						deleteCurrentPartition();
					}
					else {

						RulePartition p = getNextPartition(current);

						if (p!=null && p.token==Tokens.DOT) {
							moveRight();
							p=getNextPartition(current);
						}

						if (p!=null) {
							moveRight();

							if (Tokens.surrounding.contains(current.token)) {
								deletePair(back);
							}
							else if (current.token==Tokens.NUMBER) {
								deleteCurrentPartition();
							}
							else {
								deletePartition(true);
							}
						}
					}
				}
			}
		}	
	}


	private void deleteCurrentPartition() {
		// Removes the whole current partition plus one preceding '.', but not a '.' that is part
		// of "..". "a.b" deleting "b" gives "a"; "1..5" deleting "5" gives "1..".
		int pos0 = getOffset()-caret;
		int pos1 = pos0+(current.getText().length());
		
		String text = mgr.getText();
		if (pos0>0 && text.charAt(pos0-1)=='.' && (pos0<2 || text.charAt(pos0-2)!='.'))
			pos0--;

		mgr.setText(text.substring(0, pos0)+(pos1<text.length()?text.substring(pos1):""));
		setOffset(pos0);
	}
	
	
	private boolean deleteChar(boolean back) {
		// For TEXT the first and last characters are excluded, and the caret is shifted by one to
		// match.
		String text = current.token==Tokens.TEXT ? current.text.substring(1, current.text.length()-1) : 
			(current.token==Tokens.NUMBER ? current.text  : "");  
		if (text.isEmpty()) return false;
		
		int pos = caret - (current.token==Tokens.TEXT ? 1 : 0);
		
		// Only strictly inside the content, or backwards from its end; otherwise false lets the
		// caller delete by partition.
		if (pos>0 && (back ? pos<=text.length() : pos<text.length())) {

			text = mgr.getText();
			int pos0 = getOffset();
			int pos1 = pos0;
			if (back)
				pos0 = Math.max(0, pos0-1);
			else
				pos1++;
			pos0 = Math.min(pos0, text.length());
			pos1 = Math.min(pos1, text.length());
			mgr.setText(text.substring(0, pos0)+text.substring(pos1));
			setOffset(pos0);
			if (!back)
				setCurrentAndCaret();
			return true;
		}

		return false;
	}
	

	/**
	 * A pair is deleted only when empty. Otherwise the caret moves so the enclosed content goes
	 * first.
	 */
	private void deletePair(boolean back) {
		
		if (current.token==Tokens.FILTER_CLOSE) {
			RulePartition prev = getPreviousPartition(current);
			if (prev!=null && prev.token!=Tokens.FILTER_OPEN) {
				// adjustment, delete first
				if (back)
					moveLeft();
				else
					moveRight();
			}
			else {
				// Afterwards the offset sits at the end of the opening, which setCurrentAndCaret
				// assigns to that earlier partition, so the second call removes the opening.
				deleteCurrentPartition();

				if (current!=null)
					deleteCurrentPartition(); // the opening
			}
		}
		else if (current.token==Tokens.FILTER_OPEN) {
			RulePartition next = getNextPartition(current);
			if (next!=null && next.token!=Tokens.FILTER_CLOSE) {
				// adjustment, delete closing first
				if (back)
					moveLeft();
			}
			else {
				deleteCurrentPartition();
				moveRight();

				if (current!=null)
					deleteCurrentPartition(); // the closing
			}
		}
		else if (current.token==Tokens.BRACKET_CLOSE) {
			RulePartition prev = getPreviousPartition(current);
			if (prev!=null && prev.token!=Tokens.BRACKET_OPEN) {
				// adjustment, delete first
				if (back)
					moveLeft();
				else
					moveRight();
			}
			else {
				deleteCurrentPartition();

				if (current!=null)
					deleteCurrentPartition(); // the opening
			}
		}
		else if (current.token==Tokens.BRACKET_OPEN || current.token==Tokens.FUNCTION) {
			RulePartition next = getNextPartition(current);
			if (next!=null && next.token!=Tokens.BRACKET_CLOSE) {
				// adjustment, delete closing first
				if (back)
					moveLeft();
				else
					moveRight();
			}
			else {
				deleteCurrentPartition();
				moveRight();

				if (current!=null)
					deleteCurrentPartition(); // the closing
			}
		}
	}
	
	
	/**
	 * Inserts a new key.
	 * 
	 * @param ke The key event to be handled
	 */
	public void handleKey(KeyEvent ke) {
				
		if (isNormalKey(ke)) {
			
			// Characters go straight into the text only inside TEXT (not at its ends) or as number
			// keys in numeric contexts. All others become a cached key that filters proposals.
			// current must be non-null here.
			if ((current.token==Tokens.TEXT && !isFirstPosition() && !isLastPosition()) ||
				(isNumber(ke) && (current.token==Tokens.NUMBER || current.token==Tokens.DECIMAL || 
						current.token==Tokens.FUNCTION || current.token==Tokens.BRACKET_OPEN ||
						current.token==Tokens.FILTER_OPEN || current.token==Tokens.PLUS ||
						Tokens.numericOperators.contains(current.token) || Tokens.numericEquations.contains(current.token) || 
						current.token==Tokens.RANGE || current.token==Tokens.COMMA))) {
				
				String character = ke.getCharacter();

				int pos = getOffset();
				mgr.insert(mgr.getText(), pos, character);
				setOffset(pos+character.length());
			}
			else {

				provider.addCachedKey(ke.getCharacter());
			}
			
			provider.filter();
		}
	}
	

	private boolean isNormalKey(KeyEvent ke) {
		
		String character = ke.getCharacter();

		if (character.length()==0)
			return false;
		
		boolean isMac = System.getProperty("os.name").startsWith("Mac");
		
		// Accepts keys without modifiers, or Ctrl+Alt (AltGr), or Option on Mac; Meta is always
		// rejected.
		if (!(ke.isControlDown()||ke.isAltDown()||(isMac && ke.isMetaDown())) || (ke.isControlDown()||isMac) && ke.isAltDown()) {
			
			// Excludes control characters below 32 and DEL (127).
			if (character.charAt(0)>31 && character.charAt(0)!=127 && !ke.isMetaDown()) {
				return true;
			}
		}
		return false;
	}
	
	
	private boolean isNumber(KeyEvent ke) {
		
		String character = ke.getCharacter();
		
		if (character.length()==0)
			return false;
		
		// '.' and ',' count as number keys along with digits.
		if (character.charAt(0)>='0' && character.charAt(0)<='9' || character.charAt(0)=='.' || character.charAt(0)==',')
			return true;
		
		return false;		
	}
	

	/**
	 * Null for the first partition or one not in the list.
	 */
	private RulePartition getPreviousPartition(RulePartition partition) {
		
		ObservableList<RulePartition> partitions = mgr.getPartitions();
		
		int index = partitions.indexOf(partition);
		
		if (index>0)
			return partitions.get(index-1);
		
		return null;
	}
	

	RulePartition getNextPartition(RulePartition partition) {
	
		boolean found=false;
		
		for (RulePartition part : mgr.getPartitions()) {
			
			if (found)
				return part;
			if (part==partition)
				found=true;
		}
		
		return null;
	}
	
	
	private int pos=0;
	private Stack<ITokens> bracketStack;
	
	/**
	 * True also when no non-whitespace partition precedes the caret.
	 */
	boolean isPos0() {
	
		if (regular!=null && (regular!=realPartitions.get(0) || pos != 0))
			return false;
		
		return true;
	}

	public boolean isFirstPartition() {
		
		if (regular!=null && realPartitions.get(0) != regular)
			return false;
		
		return true;
	}
	
	private boolean isFirstPosition() {
		
		if (pos==0)
			return true;
		
		return false;
	}


	boolean isLastPosition() {

		if (regular!=null && (regular.text.length() != pos))
			return false;
		
		return true;
	}
	
	
	ITokens getToken(int pointer) {
		
		return pointer>=0 && pointer<realPartitions.size()?realPartitions.get(pointer).token:null;
	}
	
	List<RulePartition> realPartitions;
	
	private RulePartition regular;
	
	/**
	 * Walks the partitions, subtracting lengths until the offset fits. With "a",".","b", offset 1
	 * gives "a" at caret 1 and offset 2 gives "." at caret 1.
	 */
	private void setCurrentAndCaret() {
		
		realPartitions = new ArrayList<>();
		bracketStack = new Stack<ITokens>();
		regular = null;
		
		int pointer = getOffset();
		List<RulePartition> partitions = mgr.getPartitions();
		for (RulePartition part : partitions) {
			
			if (!isWhiteSpace(part))
				realPartitions.add(part);
		}

		try {
			for (RulePartition part : partitions) {
				
				if (!isWhiteSpace(part))
					regular = part;

				// Closings pop without checking their kind, and a closing is popped even when the
				// caret lies inside it.
				if (!bracketStack.isEmpty()) {
					
					if (part.token==Tokens.BRACKET_CLOSE) {
						bracketStack.pop();
					}
					else if (part.token==Tokens.FILTER_CLOSE) {
						bracketStack.pop();
					}
				}

				int length = part.getText().length();
				if (pointer <= length) {
					current = part;
					caret = pointer;
					return;
				}
				else {
					if (part.token == Tokens.BRACKET_OPEN || part.token == Tokens.FILTER_OPEN)
						bracketStack.push(part.token);
					else if (part.token == Tokens.FUNCTION)
						bracketStack.push(Tokens.BRACKET_OPEN);

					pointer -= length;
				}
			}

			// Only reached when the offset exceeds the total length: caret goes to the end of the
			// last partition, or null/0 for no partitions.
			current = !partitions.isEmpty() ? partitions.get(partitions.size()-1) : null;
			caret = current!=null ? current.getText().length() : 0;
		} 

		finally {

			// Runs on the early return as well, so provider and processor always see the latest
			// regular and pos.
			provider.current = processor.current = regular;

			// caret position within the last non-whitespace partition
			provider.caret = processor.caret = pos = current != regular && regular!=null ? regular.text.length() : caret;
		}
	}
	
	
	/**
	 * Innermost opening before the caret, or null when there is none.
	 */
	ITokens getMostInnerBracket() {
		
		return !bracketStack.isEmpty()?bracketStack.peek():null;
	}
	

	
	
	/**
	 * Processes a selected item.
	 * 
	 * @param proposal The item to be transferred to the navigation rule's text
	 */
	public void processPropertyProposal(NavRuleProposal proposal) {
		
		// Section proposals and non-editing controllers are ignored. After inserting, the cached
		// filter key is cleared and proposals are refiltered.
		if (!(proposal instanceof NavRuleProposal.Section) && isForEditing()) {
		
			processor.processPropertyProposal(proposal);
			
			provider.resetCachedKey();
			provider.filter();
		}
	}
}
