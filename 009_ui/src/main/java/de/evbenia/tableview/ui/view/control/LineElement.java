/*
 * Wraps one table line: it takes the line context of the evaluation segment it is given and keeps
 * one CellElement per headline. Cells are made lazily by createCell, which asks the line facade's
 * controller for the column that matches this line's resulting type and the headline.
 * exchangeColumnSequence re-keys the same cell objects to new headlines after columns move. A set
 * of headlines still to refresh is gathered across calls, and equality and hashing depend only on
 * the context's element.
 */
package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;

/**
 * This is the equivalent to a table line.
 *
 */
public class LineElement implements IDataWrapper<EvaluationResultSegment> {

  public LineElement parent;
  public EvaluationContext ctx;
  public LineFacade facade;

  /**
   * Keyed by headline, while each cell stores its own ColumnFacade; getColumn does the reverse
   * lookup by scanning entries.
   */
  private Map<HeadlineFacade,CellElement> cells = new HashMap<>();
  /**
   * Stays null until the first registration; registerColumnsToRefresh may store the caller's set
   * itself, so later additions go into that set.
   */
  private Set<HeadlineFacade> columnsToRefresh;

  /**
   * A null element leaves ctx null, so getData returns null and the line equals only other lines
   * without a context.
   */
  public LineElement(LineElement parent, EvaluationResultSegment element, LineFacade facade) {
    this.parent = parent;
    if (element != null) {
      this.ctx = element.lineContext;
    }
    this.facade = facade;
  }

  public EvaluationResultSegment getData() {
    return ctx != null ? ctx.element : null;
  }

  @Override
  public EvaluationResultSegment getElement() {
    return getData();
  }

  /**
   * Compares by identity with the resulting type; any argument that is not a TypeDefinition gives
   * false.
   */
  public boolean isOfType(Object type) {
    if (type instanceof TypeDefinition) {
      if (getTd() == (TypeDefinition) type) {
        return true;
      }
    }
    return false;
  }

  public TypeDefinition getTd() {
    return facade.getResultingType();
  }

  public boolean hasCells() {
    return !cells.isEmpty();
  }

  public Set<HeadlineFacade> getColumnToRefresh() {
    return columnsToRefresh;
  }

  public CellElement getCell(HeadlineFacade column) {
    return cells.get(column);
  }

  public HeadlineFacade getColumn(CellElement cell) {
    // The lambda yields a key only for the entry holding this very cell object, so an equal but
    // different cell does not match.
    return CollectionsUtil.search(cells.entrySet(), entry -> {
      return entry.getValue() == cell ? entry.getKey() : null;
    });
  }

  /**
   * Returns the existing cell if there is one. If the controller finds no column for this type and
   * headline, nothing is stored and null is returned, so a later call tries again.
   */
  public CellElement createCell(HeadlineFacade hl) {
    CellElement cell = getCell(hl);
    if (cell == null) {
      ColumnFacade column = facade.controller.getColumn(getTd(), hl);
      if (column != null) {
        cell = new CellElement(this, column);
        cells.put(hl, cell);
      }
    }
    return cell;
  }

  public void removeCell(HeadlineFacade column) {
    cells.remove(column);
  }

  public void invalidateCells() {
    for (CellElement cell : cells.values()) {
      cell.invalidate();
    }
  }

  /**
   * Pairs by index: the cell of the i-th changed column goes under the i-th headline of all, up to
   * the shorter list. For example, all [H1, H2] and changed [C2, C1] puts C2's cell under H1 and
   * C1's under H2. Cells whose column is not in the range are dropped.
   */
  public void exchangeColumnSequence(List<HeadlineFacade> all, List<ColumnFacade> changed) {
    Map<ColumnFacade,CellElement> cells1 = new HashMap<>();
    for (CellElement e : cells.values()) {
      cells1.put(e.column, e);
    }
    Map<HeadlineFacade,CellElement> cells2 = new HashMap<>();
    for (int i = 0; i < all.size() && i < changed.size(); i++) {
      final CellElement cell = cells1.get(changed.get(i));
      if (cell != null) {
        cell.invalidate();
        cells2.put(all.get(i), cell);
      }
    }
    cells = cells2;
  }

  public void addFacadeListener(InvalidationListener listener) {
    facade.bgColor.addListener(listener);
  }

  public void removeFacadeListener(InvalidationListener listener) {
    facade.bgColor.removeListener(listener);
  }

  /**
   * Registers columns which should be refreshed for this line.
   *
   * @param columns the columns to refresh
   * @return true if this line wants to refresh at least one column.
   */
  public boolean registerColumnsToRefresh(Set<HeadlineFacade> columns) {
    // On first registration the given set, even null, is adopted as is, and the result tells
    // whether it holds anything.
    if (columnsToRefresh == null) {
      columnsToRefresh = columns;
      if (columns == null || columns.isEmpty()) {
        return false;
      }
      return true;
    } else {
      // On later calls the columns are merged, and true comes back only if at least one was not
      // already registered.
      boolean isnew = false;
      for (HeadlineFacade tc : columns) {
        isnew |= columnsToRefresh.add(tc);
      }
      return isnew;
    }
  }

  public void registerColumnToRefresh(HeadlineFacade column) {
    if (columnsToRefresh == null) {
      columnsToRefresh = new HashSet<>();
    }
    columnsToRefresh.add(column);
  }

  @Override
  public boolean equals(Object obj) {
    // Lines without a context are equal only to each other. Otherwise lines are equal when both
    // elements are null, or both are non-null and equal.
    if (obj instanceof LineElement) {
      LineElement o = (LineElement) obj;
      if (ctx == null) {
        if (o.ctx == null) {
          return true;
        } else {
          return false;
        }
      } else if (o.ctx != null && o.ctx.element == null) {
        if (ctx.element == null) {
          return true;
        } else {
          return false;
        }
      } else if (ctx.element == null) {
        return false;
      } else {
        if (o.ctx != null && o.ctx.element.equals(ctx.element)) {
          return true;
        } else {
          return false;
        }
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Every line with no context or no element hashes to 0, which agrees with equals treating
    // those lines as equal.
    return ctx == null || ctx.element == null ? 0 : ctx.element.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("LineElement: ");
    sb.append(ctx == null || ctx.element == null ? "null" : ctx.element.toString());
    return sb.toString();
  }

}
