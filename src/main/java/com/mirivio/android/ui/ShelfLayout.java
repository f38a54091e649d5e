/*
 * Lays out children in a grid of fixed-size cells, fitting as many whole cells per row as the
 * width allows. onMeasure computes the per-row count and stores it in numberOfCellsPerRow, which
 * onLayout and getRowWidth then read, so layout relies on an earlier measure pass. In collapsed
 * mode the height covers a set number of rows, while every child is still measured and placed.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.KoboException;
import com.mirivio.android.R;

/**
 * The idea is that one can show a "shelf" of items.
 * This view can be used instead of GridView when you know
 * exact dimensions of each item
 *
 */
public class ShelfLayout extends ViewGroup {
  protected int columnGap;
  protected int rowGap;
  protected int cellHeight;
  protected int cellWidth;
  private int gravity;
  private boolean isCollapsed;
  private int numberOfCellsPerRow;
  private int numOfRowsInCollapsedState = 1;
  
  /**
   * Standard constructor
   * 
   * @param context
   * @param attrs
   */
  public ShelfLayout( Context context, AttributeSet attrs ) {
    super( context, attrs );
    // Gravity defaults to CENTER.
    TypedArray attributes = context.obtainStyledAttributes( attrs,
        R.styleable.ShelfLayout );
    cellWidth = (int) attributes.getDimension( R.styleable.ShelfLayout_shl_cellWidth, 0 );
    cellHeight = (int) attributes.getDimension( R.styleable.ShelfLayout_shl_cellHeight, 0 );
    rowGap = (int) attributes.getDimension( R.styleable.ShelfLayout_shl_rowGap, 0 );
    columnGap = (int) attributes.getDimension( R.styleable.ShelfLayout_shl_columnGap, 0 );
    gravity = attributes.getInt( R.styleable.ShelfLayout_shl_gravity, Gravity.CENTER );
    attributes.recycle();

    // Rejecting sizes of zero or less keeps cellWidth positive for the per-row division in
    // onMeasure.
    if ( cellWidth <= 0 || cellHeight <= 0 ) {
      throw new KoboException(
          "Must specify ShelfLayout_cell_width and ShelfLayout_cell_height" );
    }
    isCollapsed = false;
  }

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
    int width = MeasureSpec.getSize( widthMeasureSpec );

    int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
    // One gap is added to the numerator because a row has one fewer gap than it has cells.
    // Example: width 1000 with padding 20 on each side, cell 200 and gap 40 gives (960 + 40) / 240
    // = 4 cells.
    numberOfCellsPerRow = ( widthWithoutPadding + columnGap )
        / ( cellWidth + columnGap );
    if ( numberOfCellsPerRow <= 0 ) {
      numberOfCellsPerRow = 1;
    }
    // The width shrinks to hold exactly the whole cells, whatever the spec mode: 4 * 200 + 3 * 40
    // + 40 = 960 in the example.
    width = numberOfCellsPerRow * cellWidth + ( numberOfCellsPerRow - 1 )
        * columnGap + getPaddingLeft() + getPaddingRight();

    int numberOfRows;
    if ( !isCollapsed ) {
      // This rounds up, so 9 children at 4 per row give 3 rows.
      numberOfRows = getChildCount() / numberOfCellsPerRow;
      int extraChildren = getChildCount() % numberOfCellsPerRow;
      if ( extraChildren > 0 ) {
        numberOfRows++;
      }
    } else {
      // The collapsed height ignores the child count, so it can be taller or shorter than the rows
      // the children need.
      numberOfRows = numOfRowsInCollapsedState;
    }

    // The max keeps the gap count from going negative with no children, so the height is then just
    // the padding.
    int height = numberOfRows * cellHeight + Math.max( numberOfRows - 1, 0 ) * rowGap
        + getPaddingBottom() + getPaddingTop();

    final int count = getChildCount();
    // Children may measure smaller than a cell, but onLayout always gives each one the full cell.
    int widthSpec = MeasureSpec.makeMeasureSpec( cellWidth,
        MeasureSpec.AT_MOST );
    int heightSpec = MeasureSpec.makeMeasureSpec( cellHeight,
        MeasureSpec.AT_MOST );
    for ( int i = 0; i < count; i++ ) {
      final View child = getChildAt( i );
      child.measure( widthSpec, heightSpec );
    }

    setMeasuredDimension( width, height );
  }

  @Override
  protected void onLayout( boolean changed, int l, int t, int r, int b ) {
    final int count = getChildCount();
    int currentRow = 0;
    int numberOfElementsInsertedIntoRow = 0;
    int rowLeftOffSet;
    // Gravity is matched by equality: only an exact LEFT or RIGHT picks a side, and every other
    // value centres the row. The offset is zero unless the parent assigns a wider width than was
    // measured.
    if ( gravity == Gravity.LEFT ) {
      rowLeftOffSet = 0;
    } else if ( gravity == Gravity.RIGHT ) {
      rowLeftOffSet = getWidth() - getPaddingLeft() - getPaddingRight()
          - getRowWidth();
    } else {
      rowLeftOffSet = ( getWidth() - getPaddingLeft() - getPaddingRight() - getRowWidth() ) / 2;
    }
    for ( int i = 0; i < count; i++ ) {
      int topPoint = currentRow * cellHeight + currentRow * rowGap
          + getPaddingTop();
      // The position is taken before the counter advances, so it uses this child's index within
      // its row.
      int leftPoint = calculateLeftPoint(
          numberOfElementsInsertedIntoRow, rowLeftOffSet );
      // This is true for the last cell of a row, which sends the next child to the start of the
      // next row; with one cell per row, every child wraps.
      if ( isRowFilled( numberOfElementsInsertedIntoRow ) ) {
        currentRow++;
        numberOfElementsInsertedIntoRow = 0;
      } else {
        numberOfElementsInsertedIntoRow++;
      }
      View view = getChildAt( i );
      view.layout( leftPoint, topPoint, leftPoint + cellWidth, topPoint
          + cellHeight );
    }
  }

  private int getRowWidth() {
    return cellWidth * numberOfCellsPerRow
        + ( numberOfCellsPerRow - 1 ) * columnGap;
  }

  private int calculateLeftPoint(
      int numberOfElementsInsertedIntoRow,
      int offSet ) {
    return numberOfElementsInsertedIntoRow * cellWidth
        + numberOfElementsInsertedIntoRow * columnGap + offSet
        + getPaddingLeft();
  }

  private boolean isRowFilled( int numberOfElementsInsertedIntoRow ) {
    return ( numberOfElementsInsertedIntoRow >= numberOfCellsPerRow - 1 );
  }

  /**
   * Sets the view in collapsed mode. While collapsed, the layout
   * reserves <code>numOfRowsInCollapsedState</code> rows.
   * @param isCollapsed
   */
  public void setCollapsed( boolean isCollapsed ) {
    this.isCollapsed = isCollapsed;
    // The requested layout reruns onMeasure, which picks the new row count.
    requestLayout();
  }

  public void setNumOfRowsInCollapsedState( int numOfRowInCollapsedState ) {
    // No layout is requested here, so the new count only applies at the next measure pass.
    this.numOfRowsInCollapsedState = numOfRowInCollapsedState;
  }

}
