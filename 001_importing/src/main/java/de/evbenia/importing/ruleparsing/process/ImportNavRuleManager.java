package de.evbenia.importing.ruleparsing.process;

import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.process.Analyzer;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.Parser;

/**
 * Rule manager for rules on imported rows: a name of column letters (A, B, ... AA) that starts a
 * path is a column of the row ({@link ColumnSegment}).
 */
public class ImportNavRuleManager extends NavRuleManager {

	/** Token of a column reference. */
	public static final ITokens COLUMN = new ITokens() {

		@Override
		public boolean isOperand() {
			return true;
		}

		@Override
		public IOperand createOperand(String name) {
			return new ColumnSegment(ImportUtil.decodeIndex(name));
		}

		@Override
		public String getText() {
			return "";
		}

		@Override
		public String toString() {
			return "column-partition";
		}
	};

	public ImportNavRuleManager(ValidationContext ctx) {
		super(ctx);
	}

	@Override
	protected Parser getParser() {
		return new Parser(getContext(), getBaseType()) {

			@Override
			public synchronized RuleChain scanAndParse(String text) {
				// parse without context, i.e. without analysis, mark the columns, then analyse
				ValidationContext context = this.ctx;
				this.ctx = null;
				RuleChain root = super.scanAndParse(text);
				this.ctx = context;
				markColumns(root);
				Analyzer.analyze(root, context, this.baseTd);
				return root;
			}
		};
	}

	/**
	 * Marks the names that start a path, outside filters, and read as column letters.
	 */
	private static void markColumns(RuleChain chain) {
		if (chain == null)
			return;
		for (RuleElement element : chain.entries) {
			if (element.parent == null && element.partition != null && element.partition.token == Tokens.NAME
					&& element.partition.error == null && ImportUtil.decodeIndex(element.name) >= 0)
				element.partition.token = COLUMN;
			markColumns(element.inBrackets);
		}
	}
}
