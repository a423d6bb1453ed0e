package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.AbstractBooleanFunction;
import de.evbenia.model.evaluation.entities.functions.AbstractNumericFunction;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.AbstractVectorOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

/**
 * Provides the analytic step following the lexical and syntactical process. It creates
 * the operands of a {@link RuleChain} and marks validation errors on its elements.
 * 
 */
public class Analyzer {

	/**
	 * Analyzes the operation of the rules chain.
	 * 
	 * @param chain
	 *            active rule chain
	 * @param ctx
	 *            base {@link ValidationContext}
	 * @param baseType
	 *            related {@link TypeDefinition} for the expression to be analyzed
	 */
	public static void analyze(RuleChain chain, ValidationContext ctx,
			TypeDefinition baseType) {
		// A null chain or context analyzes nothing and marks no error.
		if (chain == null || ctx == null) {
			return;
		}
		analyzeOperation(chain.operation, ctx, null, null, baseType);
	}

	/**
	 * Analyzes the operation of this rule along with creating related operands and
	 * functions. A new {@link MultiOperand} is created if none is given or the priority
	 * of the operation is greater than {@link OperationPriorities#PARAMETER}.
	 * 
	 * @param cont
	 *            related operation
	 * @param ctx
	 *            {@link ValidationContext}
	 * @param parent
	 *            {@link IOperand} operand or function having this operation as parent
	 * @param operation
	 *            parent {@link MultiOperand} this operation may apply to
	 * @param parentType
	 *            related {@link TypeDefinition} parent base type
	 */
	protected static void analyzeOperation(RuleOperation cont, ValidationContext ctx,
			IOperand parent, MultiOperand operation, TypeDefinition parentType) {
		if (cont == null) {
			return;
		}

		// Operations above PARAMETER always build their own MultiOperand; PARAMETER or lower reuse
		// the given one, e.g. a function collecting its parameters. A null result means entries
		// are analyzed against parent and nothing is collected.
		if (operation == null || cont.priority.greater(OperationPriorities.PARAMETER)) {

			operation = cont.priority.createOperation();
			if (operation != null) {
				operation.setParent(parent);
				operation.baseTd = parentType;
			}
		}
		II18nMsg error = null;
		IOperand operand = null;
		for (int pindex = 0; pindex < cont.entries.size(); pindex++) {
			IRuleElement entry = cont.entries.get(pindex);
			// The parent is chosen per position, so each parameter may get its own parent.
			IOperand paramParent = operation != null ? operation
					.getParameterParent(pindex) : parent;

			if (entry instanceof RuleOperation) {
				// Null lets the nested operation decide itself whether it builds a MultiOperand.
				analyzeOperation((RuleOperation) entry, ctx, paramParent, null, parentType);
			} else {
				analyzeRuleElement((RuleElement) entry, ctx, paramParent, parentType);
			}

			operand = entry.getAnalyzed();
			RuleOperator operator = entry.getOperator();
			// An error the previous entry refused goes to this entry's operator; without an
			// operator it waits for the next one, and after the last entry it is lost.
			if (error != null && operator != null) {
				operator.partition.error = error;
				error = null;
			}

			if (operation != null) {
				try {
					operation.checkOperandType(operand, pindex);
				} catch (ValidationFailedException e) {

					// Neglect the error if the entry already carries one.
					boolean hasParameterError = !e.overrule
							&& cont.entries.get(pindex).hasError();

					// An error the entry does not take is passed to the next operator.
					if (!hasParameterError && !entry.setError(e.getProblem())) {
						error = e.getProblem();
					}
				}
				// Added even after a failed check or as null, so operand positions stay aligned
				// with pindex.
				operation.addOperand(operand, operator);
			}
		}

		if (operation != null) {
			// Runs after all entries are added, so initialization and checks see the complete
			// operand list.
			operation.initialize(ctx);
			checkOperationErrors(operation, cont, cont, ctx);
		}

		// Without a MultiOperand only SINGLE_ITEM gets a result, the last entry's operand; other
		// priorities leave analyzed unchanged.
		if (operation != null) {
			cont.setAnalyzed(operation);
		} else if (cont.priority == OperationPriorities.SINGLE_ITEM) {
			// analyzeRuleElement() already set each elements analyzed data. In case of a
			// single item, this element is the result, too.
			cont.setAnalyzed(operand);
		}
	}

	private static void analyzeRuleElement(RuleElement element, ValidationContext ctx,
			IOperand parent, TypeDefinition parentType) {
		if (element == null) {
			return;
		}

		IOperand operand = null;
		ITokens type = element.getType();

		// Create related objects and operation.
		if (type.isOperand()) {

			// createOperand may return null; initializeOperand below then does nothing and returns
			// null.
			operand = type.createOperand(element.name);
			if (operand != null) {
				if (parent != null) {
					// adaptOperand may return a different operand, so token and parent are taken
					// from and set on that result.
					operand = parent.adaptOperand(operand);
					element.partition.token = operand.adaptToken(element.partition.token);
					operand.setParent(parent);
				}
				operand.setBaseTd(parentType);
				element.setAnalyzed(operand);
			}

			TypeDefinition td = initializeOperand(element, operand, ctx);
			if (td != null) {
				// The narrowed type is what the following segment is analyzed against.
				parentType = td;
			}

		} else if (Tokens.FUNCTION == type) {
			Function function = (Function) type.createOperand(element.name);
			operand = function;
			element.setAnalyzed(function);
			if (function != null) {
				function.setParent(parent);
				function.setBaseTd(parentType);
				// A function element must have inBrackets; only its operation may be null.
				RuleOperation parameters = element.inBrackets.operation;

				if (parameters != null) {
					// The function is both parent and collector, so PARAMETER-level lists become
					// its operands and are initialized and checked there.
					analyzeOperation(parameters, ctx, function, function, parentType);

					// Above PARAMETER the brackets hold one combined expression with its own
					// operation, added as the single operand at position 0.
					if (parameters.priority.greater(OperationPriorities.PARAMETER)) {
						IOperand analyzed = parameters.getAnalyzed();
						if (analyzed != null) {
							try {
								function.operands.add(analyzed);
								function.checkOperandType(analyzed, 0);
							} catch (ValidationFailedException e) {
								parameters.setError(e.getProblem());
							}
						}
					}
				}

				// Only needed when analyzeOperation did not already initialize and check the
				// function; otherwise its error sits on parameters and is copied to the element.
				if (parameters == null || parameters.priority.greater(OperationPriorities.PARAMETER)) {

					function.initialize(ctx);
					checkOperationErrors(function, element, parameters, ctx);

				} else if (parameters.hasError()) {
					element.setError(parameters.getError());
				}

				TypeDefinition td = function.getSegmentType();
				if (td != null) {
					parentType = td;
				}

			} else {
				// No function exists for this name.
				element.setError(ValidationError.NOT_VALID_FUNCTION);
			}

		} else if (Tokens.BRACKET_OPEN == type) {
			RuleChain chain = element.inBrackets;
			if (chain != null) {
				RuleOperation cont = chain.operation;
				if (cont != null) {
					MultiOperand operation = null;

					// Bracket content at PARAMETER or below is wrapped in a PARAMETER operation
					// acting as both parent and collector; higher priorities build their own.
					if (cont.priority.lessEqual(OperationPriorities.PARAMETER)) {
						operation = OperationPriorities.PARAMETER.createOperation();
						operation.setParent(parent);
						operation.baseTd = parentType;
					}

					analyzeOperation(cont, ctx, operation != null ? operation : parent,
							operation, parentType);
					element.setAnalyzed(operand = cont.getAnalyzed());

					TypeDefinition td = operand != null ? operand.getResultingType()
							: null;

					if (td != null) {
						parentType = td;
					}
				}
			}

		}

		// Adding a filter to the new operand.
		RuleChain inFilter = element.inFilter;
		if (inFilter != null) {
			RuleOperation cont = inFilter.operation;
			// The filter is analyzed against the operand's segment type, or against parentType
			// when there is no operand.
			analyzeOperation(cont, ctx, operand != null ? operand : parent, null,
					operand != null ? operand.getSegmentType() : parentType);

			// Checking filter data: 0) existing
			IOperand analyzed = cont != null ? cont.getAnalyzed() : null;
			if (cont == null || analyzed == null) {
				if (cont != null) {
					cont.setError(ValidationError.NOT_VALID_FILTER);
				}
			} else {

				if (operand == null) {

					// A filter without operand is only allowed for an element without
					// partition; an empty name operand is created for it.
					if (element.partition == null) {
						operand = Tokens.NAME.createOperand("");
						operand.setParent(parent);
						((AbstractOperand) operand).baseTd = parentType;

						TypeDefinition td = initializeOperand(element, operand, ctx);
						if (td != null) {
							parentType = td;
						}

						element.setAnalyzed(operand);
					} else {
						cont.setError(ValidationError.NOT_ALLOWED_FILTER);
					}
				}

				if (operand != null) {
					// 1) type operand.
					if (SegmentFilter.accept(analyzed)) {
						SegmentFilter filter = new SegmentFilter(analyzed);
						operand.setFilter(filter);

						for (int i = 0; i < cont.entries.size(); i++) {
							IRuleElement el = cont.entries.get(i);
							IOperand member = el.getAnalyzed();
							try {
								filter.checkOperandType(member, i);
							} catch (ValidationFailedException e) {
								el.setError(e.getProblem());
							}
						}

					} else if (!inFilter.hasErrors()) {
						cont.setError(ValidationError.NOT_VALID_FILTER_TYPE);
					}
				}
			}
		}

		// The next segment requires an operand; type segments are not allowed as next
		// segment.
		RuleChain nextSegment = element.nextSegment;
		if (nextSegment != null) {
			if (nextSegment.operation != null) {
				RuleOperation cont = nextSegment.operation;
				if (operand != null) {
					analyzeOperation(cont, ctx, operand, null, parentType);
					IOperand analyzed = cont.getAnalyzed();

					// Type segments are rejected; a missing result also yields
					// NOT_VALID_ELEMENT_NAME.
					if (analyzed != null
							&& (!(analyzed instanceof NavigationSegment) || !((NavigationSegment) analyzed)
									.isTypeSegment())) {
						operand.setNextSegment(analyzed);
					} else {
						cont.setError(ValidationError.NOT_VALID_ELEMENT_NAME);
					}
				} else {
					cont.setError(ValidationError.NOT_ALLOWED_NEXT_SEGMENT);
				}
			}
		}

		// Uses the final analyzed value, which may be the implicit operand created for a filter.
		initializeUnaryOperator(element, element.getAnalyzed());
	}

	private static void checkOperationErrors(MultiOperand operation, IRuleElement element,
			RuleOperation container, ValidationContext ctx) {
		try {
			operation.checkErrors(ctx);

		} catch (ValidationFailedException e) {
			boolean hasParameterError = false;

			// Neglect error, if entries already include error information.
			if (container != null && !e.overrule) {
				for (IRuleElement el : container.entries) {
					hasParameterError |= el.hasError();
				}
			}

			if (!hasParameterError) {
				element.setError(e.getProblem());
			}
		}
	}

	private static TypeDefinition initializeOperand(RuleElement element, IOperand operand,
			ValidationContext ctx) {
		if (operand != null) {
			operand.initialize(ctx);

			try {
				operand.checkErrors(ctx);
				// The segment type is returned only when checks pass; on failure null keeps the
				// caller's parentType.
				return operand.getSegmentType();

			} catch (ValidationFailedException e) {
				element.setError(e.getProblem());
			}
		}

		return null;
	}

	private static void initializeUnaryOperator(RuleElement element, IOperand operand) {
		// Unary Operator are just allowed for specific operand types.
		if (element.unaryOperator != null && operand != null) {

			// which unary operator are allowed for this operand?
			// * numeric types: [+-]
			// * boolean types: !
			if (operand.isNumericType()
					&& (operand instanceof NumberOperand
							|| operand instanceof AbstractVectorOperation
							|| operand instanceof AbstractNumericFunction
							|| operand instanceof OperandsList
							|| operand instanceof NavigationSegment)) {
				// e.g. Variable1 != -Variable2

				if (element.unaryOperator.token == Tokens.MINUS) {
					operand.setNegating(element.unaryOperator.token);

				} else if (element.unaryOperator.token != Tokens.PLUS) {
					// plus is accepted without effect.
					element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
				}

			} else if (operand.isBooleanType()
					&& (operand instanceof BooleanOperand
							|| operand instanceof AbstractVectorOperation
							|| operand instanceof AbstractBooleanFunction
							|| operand instanceof EquationOperation
							|| operand instanceof OperandsList
							|| operand instanceof NavigationSegment)) {
				if (element.unaryOperator.token == Tokens.NOT) {
					operand.setNegating(element.unaryOperator.token);
				} else {
					element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
				}

			} else {
				// Operand types outside both lists never accept a unary operator.
				element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
			}
		}

	}
}
