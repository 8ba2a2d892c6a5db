/*
 * Holds a tile map read from a resource as two skipped bytes, a column count and a row count, a
 * zero-terminated header, then one byte per cell in row-major order. Tiles are drawn from a single
 * sheet image by clipping to one cell and offsetting the sheet so the wanted tile lands inside the
 * clip. draw renders the map from its first cell, while drawRegion starts at a view offset and
 * shifts everything by Dblduk.boardX and boardY. Both restore the caller's clip afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBoard
{
  public int cellWidth;
  public int cellHeight;
  private int columns;
  private int rows;
  public Image tileImage;
  private byte[] tileData;
  private int tilesPerRow;
  private int resourceId;
  /**
   * Map width in pixels (columns * cellWidth), used to cap the width drawRegion covers.
   */
  public int mapWidth;
  private int imageWidth;
  private int imageHeight;
  
  public TileBoard(int resourceId, Image tileImage, int cellWidth, int cellHeight) {
    this.resourceId = resourceId;
    this.tileImage = tileImage;
    imageWidth = this.tileImage.getWidth();
    imageHeight = this.tileImage.getHeight();
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    load();
  }
  

  /**
   * The 10 by 13 default and the derived sizes stay in effect if reading the resource fails
   * partway.
   */
  public final void load()
  {
    columns = 10;
    rows = 13;
    tilesPerRow = (imageWidth / cellWidth);
    mapWidth = (columns * cellWidth);
    try {
      DataInputStream stream;
      (stream = new DataInputStream(
        new ByteArrayInputStream(TextResources.getBytes(resourceId))))
        .readByte();
      stream.readByte();
      columns = stream.readByte();
      rows = stream.readByte();
      

      // Skip the zero-terminated header
      while (stream.readByte() != 0) {}
      

      // The cell array is allocated only on the first load, so a later load fills the array sized
      // by the first map.
      if (tileData == null) {
        tileData = new byte[rows * columns];
      }
      
      stream.read(tileData);
      stream.close();
      System.gc();
      tilesPerRow = (imageWidth / cellWidth);
      mapWidth = (columns * cellWidth);
    } catch (Exception ex) {}
  }
  
  /**
   * Returns true only when the cell value actually changed.
   */
  public final boolean setTile(int x, int y, byte value) {
    if ((tileData != null) && (x < columns) && (y < rows) && 
      (tileData[(columns * y + x)] != value)) {
      tileData[(columns * y + x)] = value;
      return true;
    }
    return false;
  }
  

  public final void draw(Graphics graphics, int x, int y, int width, int height)
  {
    int index = 0;
    int cw = cellWidth;
    int ch = cellHeight;
    

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    

    int total = columns * rows;
    for (int rowY = 0; rowY < height; rowY += ch) {
      if (index < total) {
        int cellIndex = 0;
        for (int colX = 0; (colX < width) && (cellIndex < columns); colX += cw) {
          int dx = colX + x;
          int dy = rowY + y;
          // Cell bytes are 1-based tile numbers. With 8 tiles per sheet row, byte 11 gives tile
          // 10, read from sheet column 2 and row 1.
          int tile = tileData[(index + cellIndex)] - 1;
          int srcX = tile % tilesPerRow * cellWidth;
          int srcY = tile / tilesPerRow * cellHeight;
          graphics.setClip(dx, dy, cw, ch);
          // Anchor 20 is TOP|LEFT, so the sheet is placed with its top-left corner at the offset.
          graphics.drawImage(tileImage, dx - srcX, dy - srcY, 20);
          cellIndex++;
        }
      }
      index += columns;
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final void drawRegion(Graphics graphics, int left, int top, int right, int bottom, int viewX, int viewY) {
    int cw = cellWidth;
    int ch = cellHeight;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // The view offset is rounded down to a whole cell so drawing starts on a cell boundary.
    int startCol = viewX / cellWidth;
    int startX = startCol * cellWidth;
    int startRow = viewY / cellHeight;
    int startY = startRow * cellHeight;
    
    int regionWidth = right - left;
    
    if (regionWidth < 0) {
      regionWidth = 0;
    }
    if (regionWidth > mapWidth) {
      regionWidth = mapWidth;
    }
    int rowIndex = startY / cellHeight * columns;
    
    for (int rowY = startY; rowY < bottom; rowY += ch) {
      int col = startX / cellWidth;
      for (int ex = startX; (ex < regionWidth) && (col < columns); col++, ex += cw) {
        int dx = ex + left;
        int dy = rowY + top;
        // Cells past the end of the map data are skipped rather than read.
        if (rowIndex + col < tileData.length) {
          int tileIndex = tileData[rowIndex + col] - 1;
          
          int srcX = tileIndex % tilesPerRow * cellWidth;
          int srcY = tileIndex / tilesPerRow * cellHeight;
          
          graphics.setClip(Dblduk.boardX + dx, Dblduk.boardY + dy, cw, ch);
          graphics.drawImage(tileImage, Dblduk.boardX + (dx - srcX), Dblduk.boardY + dy - srcY, 20);
        }
      }
      rowIndex += columns;
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final byte tileAt(int x, int y) {
    return tileData[(y * columns + x)];
  }
}
