package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.List;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

/**
 * This is the equivalent element to a table entry.
 * <p>
 * In contrast to a cell it is possible to bind values to an element (e.g. colors or text).
 */
public class CellElement implements Comparable<CellElement> {

  public final ColumnFacade column;

  public final ObservableList<IElement> elements = FXCollections.observableArrayList();
  private II18nMsg msg;

  /** Individual background color of the element. Overrides {@link #ownBgColor}. */
  public ObjectProperty<Color> individualBgColor = new SimpleObjectProperty<>();
  /** Default backgroundcolor. Is overriden by {@link #individualBgColor}*/
  public ObjectProperty<Color> ownBgColor = new SimpleObjectProperty<>();
  /** Holds the background color of an element. Single elements could override the lines background value. */
  public final ObjectBinding<Color> bgColor = new ObjectBinding<Color>(() -> {
    Color color = individualBgColor.get();
    return color != null ? color : ownBgColor.get();
  }, individualBgColor, ownBgColor);

  public Color getBgColor() {
    return bgColor.get();
  }

  public ObjectProperty<Color> fgColor = new SimpleObjectProperty<>();

  public Color getFgColor() {
    return fgColor.get();
  }

  /**
   * Invalidates whenever the background color, foreground color or element list changes. The
   * message text and the column alignment are bound to it later, so listeners on this binding see
   * every visible change of the cell.
   */
  public final ObjectBinding<CellElement> observable = new ObjectBinding<CellElement>(() -> this, bgColor, fgColor, elements);
  public LineElement line;

  public CellElement(LineElement line, ColumnFacade column) {
    this.line = line;
    this.column = column;
  }

  /**
   * Sets elements and sets the displayed text.
   */
  public void setElements(List<IElement> elements) {
    // An active message takes precedence in toString, so it is dropped here to make the cell show
    // its elements again.
    if (msg != null) {
      observable.unbind(msg.text());
      msg = null;
    }
    if (elements != null) {
      this.elements.setAll(elements);
    } else {
      this.elements.clear();
    }
  }

  public void setMsg(II18nMsg msg) {
    // An equal message keeps the existing binding. msg must not be null, because its text is bound
    // right away.
    if (!Objects.equals(this.msg, msg)) {
      if (this.msg != null) {
        observable.unbind(this.msg.text());
      }
      this.msg = msg;
      observable.bind(msg.text());
    }
  }

  /**
   * Invalidates the element.
   */
  public void invalidate() {
    observable.invalidate();
  }

  /**
   * Binds the element to retrieve alignment updates from the attached elements column.
   */
  public void connected() {
    if (column != null) {
      observable.bind(column.alignment);
    }
  }

  /**
   * Unbinds the element from alignment updates.
   */
  public void disConnected() {
    if (column != null) {
      observable.unbind(column.alignment);
    }
  }

  /**
   * Searches for the columns header for this cell.
   */
  public HeadlineFacade getColumn() {
    return line != null ? line.getColumn(this) : null;
  }

  @Override
  public String toString() {
    // Order of precedence: no column gives an empty text, then hidden, then rule error, then
    // message, then the formatted elements.
    if (column == null) {
      return "";
    }
    if (column.dontShow()) {
      return I18NMessages.getMessage(I18NKeys.hiddenText);
    }
    if (column.getParsedRule().hasErrors()) {
      return I18NMessages.getMessage(I18NKeys.errorText);
    }
    if (msg != null) {
      return I18NMessages.getMessage(msg);
    }
    if (elements.isEmpty()) {
      return "";
    } else {
      return FormatterFactory.formatText(elements, column.getFormatter());
    }
  }

  @Override
  public int compareTo(CellElement o) {
    // Cells without a column sort after cells that have one.
    if (column == null) {
      return 1;
    }
    if (o.column == null) {
      return -1;
    }
    if (column != o.column) {
      // Different columns are ordered by the position of their container in the controller's
      // container list.
      List<ColumnsContainerFacade> list = column.container.controller.containers;
      return Integer.compare(list.indexOf(column.container), list.indexOf(o.column.container));
    } else {
      // Two cells holding at most one element each compare those elements directly. Cells with an
      // empty side or with several elements compare by their displayed text.
      if (elements.size() <= 1 && o.elements.size() <= 1) {
        if (elements.isEmpty() || o.elements.isEmpty()) {
          // (one or two) empty
          return toString().compareTo(o.toString());
        } else {
          // two not empty
          return elements.get(0).compareTo(o.elements.get(0));
        }
      } else {
        return toString().compareTo(o.toString());
      }
    }
  }
}
