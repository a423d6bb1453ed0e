/*
 * Records one change of an observable value as an undoable transaction. execute takes a
 * SetValueContext holding the property and the new value, and setValue swaps that value with the
 * property's current one, so the same call serves execute, undo and redo. The job is committed to
 * the element manager's undo manager only when the value really changed. When the element reports
 * it is new, the transaction taken off the undo manager is kept, and undo, redo and the message
 * then go to it. An element flagged as deleted is undeleted while the change holds and flagged
 * again on undo.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public class SetValueJob extends Transaction implements ISetValueTrigger {
    
    public static final CommandType COMMAND=new CommandType(SetValueJob.class);

    /**
     * Null until execute records a change; then true after execute or redo and false after undo,
     * so undo and redo each act only from the opposite state.
     */
    protected Boolean done;
    public Object element;

    private SetValueContext<?> ctx;
    
    private boolean wasDeleted;

    private boolean quoted;

    protected ITransaction newElementTransaction;

    @Override
    public void execute(JobContext jobContext) {
        // Runs at most once; a repeated call or a context of another type does nothing.
        if ((done==null) && (jobContext instanceof SetValueContext)) {
            
            ctx=(SetValueContext<?>)jobContext;
            element=ctx.getPrimaryElement();
            
            if (ctx.prop!=null) {
    
                Object value=ctx.getCurrentValue();
                // An unchanged value records nothing, so done stays null and undo and redo stay
                // no-ops.
                if (!Objects.equals(ctx.value,value)) {

                    UndoManager mgr=null;
                    IElementManager emgr=ctx.getElementManager();
                    if (emgr!=null)
                        mgr=emgr.getUndoManager();

                    boolean wasNewElement=false;
                    if (element instanceof IManaged) {
                        wasNewElement=((IManaged)element).use(mgr);
                        wasDeleted=((IManaged)element).isDeleted();
                        if (wasDeleted)
                            ((IManaged)element).setDeleted(false);
                    }
                    
                    // Afterwards ctx.value holds the previous value, which the next setValue
                    // writes back.
                    ctx.setValue();
                    
                    // ctx.value now holds the old value; if the write did not take effect the two
                    // are equal and no transaction is registered.
                    if (!Objects.equals(ctx.getCurrentValue(),ctx.value))
                        if (mgr!=null) {
                            // The removed transaction is kept here and undone or redone instead of
                            // the value swap.
                            if (wasNewElement) // Use add and commit method below
                                newElementTransaction=mgr.removeTransaction();
                            mgr.addAndCommitTransaction(this);
                        }
                    
                    done=true;
                }
            }
        }
    }

    @Override
    public II18nMsg getMsg() {
        return (newElementTransaction!=null) ? newElementTransaction.getMsg() : getMgsInternal();
    }
   
    protected II18nMsg getMgsInternal() {
        
        if (ctx.msg instanceof I18NMessage) {
            
            I18NMessage msg=(I18NMessage)ctx.msg;
            Object param=msg.getParam0();
            // The quoted flag makes the parameter be quoted once, however often the message is
            // fetched. A 100-character text becomes its first 35 characters, "   ...   " and its
            // last 35 characters, 79 in all, then wrapped in double quotes.
            if ((param!=null) && !quoted) {
                
                quoted=true;
                String txt=param.toString();
                int length=txt.length();
                if (length>80)
                    txt=txt.substring(0,35)+ "   ...   " + txt.substring(length-35,length);
                    
                msg.setParameter(0,"\""+txt+"\"");
                
            }
            
        }
      
        return (ctx.msg!=null) 
                ? ctx.msg 
                : new I18NWrapper("value set");
        
    }

    @Override
    public void undo() {
        if ((done!=null) && done) {
            // With a new-element transaction only that one is undone; the value swap is skipped.
            if (!handleNewElementUndo())
                ctx.setValue();
            if (wasDeleted)
                ((IManaged)element).setDeleted(true);
            done=false;
        }
    }
    
    protected boolean handleNewElementUndo() {
        // Checks done so the inner transaction is undone only from the done state.
        if ((newElementTransaction!=null) && (done!=null) && done)
            newElementTransaction.undo();
        if (newElementTransaction!=null)
            return true; // do not handle anything else!
        return false;
    }

    @Override
    public void redo() {
        if ((done!=null) && !done) {
            if (!handleNewElementRedo())
                ctx.setValue();
            if (wasDeleted)
                ((IManaged)element).setDeleted(false);
            done=true;
        }
    }
    
    protected boolean handleNewElementRedo() {
        if ((newElementTransaction!=null) && (done!=null) && !done)
            newElementTransaction.redo();
        if (newElementTransaction!=null)
            return true; // do not handle anything else!
        return false;
    }
    
    /**
     * After execute this is the value before the change; after undo it is the value that had been
     * set.
     */
    public String getOldValue() {
        return Objects.toString(ctx.value);
    }
    
    @Override
    public Object getDirtyElement() {
        return element;
    }

    public IManaged getNewElement() {
        // Casts the kept transaction to NewElementJob.
        return (newElementTransaction!=null) ? ((NewElementJob)newElementTransaction).element : null;
    }
    
    public void extractValueChange(ThreeValueConsumer<Object> consumer) {
        consumer.accept(element, ctx.prop, ctx.getCurrentValue());
    }

    /**
     * Basically a value replacement operation item that contains the "old" value and needs to know the observable property.
     */
    public static class SetValueContext<T> extends JobContext {
        
        public ObservableValue<?> prop;
        public T value;
        public II18nMsg msg;

        public SetValueContext(Object element) {
            super(element);
        }

        @SuppressWarnings("unchecked")
        public T getCurrentValue() {
            // Any other kind of ObservableValue yields null.
            if (prop instanceof Property) {
                return (T) ((Property<?>)prop).getValue();
            } else if (prop instanceof FixValueConverter) {
                return (T) ((FixValueConverter<?>)prop).getElement();
            } else if (prop instanceof ProposalConverter) {
                return (T) ((ProposalConverter<?>)prop).getElement();
            }
            return null;
        }
        
        @SuppressWarnings("unchecked")
        void setValue() {
            if (prop instanceof Property) {
                T newValue=(T)((Property<?>)prop).getValue();
                ((Property<T>)prop).setValue(value);
                value=newValue;
            } else if (prop instanceof FixValueConverter) {
                T newValue=(T)((FixValueConverter<?>)prop).getElement();
                ((FixValueConverter<T>)prop).setElement(value);
                value=newValue;
            } else if (prop instanceof ProposalConverter) {
                T newValue=(T)((ProposalConverter<?>)prop).getElement();
                ((ProposalConverter<T>)prop).setElement(value);
                value=newValue;
            }
        }
        
    }
    
    /**
     * Receives the element, its property and the property's current value.
     */
    public static interface ThreeValueConsumer<T> {
        public void accept(T t, ObservableValue<?> p, Object obj);
    }

}
