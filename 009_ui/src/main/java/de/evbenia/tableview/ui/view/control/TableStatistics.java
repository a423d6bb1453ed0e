/*
 * Holds the counters shown in the table's status line: total, visible and selected lines, plus the
 * selected element's text. Each setter queues its change through FXRunner.runLater, so a getter
 * called right after a setter may still return the old value. The status text is a localized
 * message whose arguments are these properties, so it updates as they change.
 */
package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.tableview.ui.I18NKeys;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TableStatistics {

  private LongProperty visibleLines = new SimpleLongProperty();
  private LongProperty totalLines = new SimpleLongProperty();
  private IntegerProperty selectedLines = new SimpleIntegerProperty();
  private StringProperty selectedElement = new SimpleStringProperty();
  /**
   * Built on the first getTextProperty call; every later call returns the same expression.
   */
  private StringProperty text;

  /**
   * The resets are only queued, like every setter; returning this allows chained calls.
   */
  public TableStatistics reset() {
    setVisibleLines(0);
    setTotalLines(0);
    setSelectedLines(0, null);
    return this;
  }

  public StringExpression getTextProperty() {
    if (text == null) {
      text = new I18NMessage(I18NKeys.statusText, totalLines, visibleLines, selectedLines, selectedElement).text();
    }
    return text;
  }

  public void setVisibleLines(long visibleLines) {
    FXRunner.runLater(() -> this.visibleLines.set(visibleLines));
  }

  public long getTotalLines() {
    return totalLines.get();
  }

  public void setTotalLines(long totalLines) {
    FXRunner.runLater(() -> this.totalLines.set(totalLines));
  }

  /**
   * Both values are set in one queued task, so the count and the element change together.
   */
  public void setSelectedLines(int selectedLines, String element) {
    FXRunner.runLater(() -> {
      this.selectedLines.set(selectedLines);
      selectedElement.set(element);
    });
  }
}
