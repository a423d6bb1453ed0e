package de.evbenia.core.commands;

import java.util.function.BiPredicate;

/**
 * A command whose listener decides, for the context and its primary element, whether it applies;
 * the listener may add further enablement or bind the toggle state. Contexts that follow the focus
 * are evaluated again for each newly focused element.
 */
public class ListeningCommandType extends CommandType {

	private final BiPredicate<Object, Object> listener;

	public ListeningCommandType(Class<? extends Job> clazz, BiPredicate<Object, Object> listener) {
		super(clazz);
		this.listener = listener;
	}

	@Override
	public void initializeContext(JobContext ctx) {
		super.initializeContext(ctx);
		if (!ctx.isEnabled())
			return;
		evaluate(ctx, ctx.getPrimaryElement());
		if (ctx instanceof IListeningJobContext)
			((IListeningJobContext) ctx).addFocusListener((o, old, element) -> evaluate(ctx, element));
	}

	private void evaluate(JobContext ctx, Object primary) {
		ctx.enabled.clear();
		ctx.setEnabled(true);
		if (!listener.test(ctx, primary)) {
			ctx.enabled.clear();
			ctx.setEnabled(false);
		}
	}

}
