/*
 * Two independent helpers: createWorkbook copies rows of text into a new one-sheet workbook, and
 * convertSheetToPng renders a sheet as an image. The renderer works in three passes. It first
 * copies every cell into a grid of display text. It then measures that text with one font to size
 * each column and row. Finally it draws the borders and text onto a gray image and encodes it as
 * PNG. Sizes are in pixels, and the font used for measuring is the same one used for drawing, so
 * text fits its cell.
 */
package kd.di.aiqia.common.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds .xlsx workbooks from rows of text and draws a sheet as a PNG table.
 */
public final class ExcelUtil {

    /**
     * Space between a cell's border and its text on each side; it is counted twice in both column
     * width and row height.
     */
    private static final int CELL_PADDING = 6;

    /**
     * Width of a column whose texts are all missing or narrower than this, so empty columns still
     * show as cells.
     */
    private static final int MIN_COLUMN_WIDTH = 24;

    private ExcelUtil() {
    }

    /**
     * A workbook with one sheet holding the rows in order; a null cell stays empty.
     */
    public static Workbook createWorkbook(List<List<String>> rows) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Row row = sheet.createRow(rowIndex);
            List<String> cells = rows.get(rowIndex);
            for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
                String value = cells.get(cellIndex);
                if (value != null) {
                    row.createCell(cellIndex).setCellValue(value);
                }
            }
        }
        return workbook;
    }

    /**
     * The sheet's cells drawn as a grid of text, as PNG bytes. Each column is as wide as its
     * longest text. Runs headless; CJK text needs a font with those glyphs on the machine.
     */
    public static byte[] convertSheetToPng(Workbook workbook, int sheetIndex) throws IOException {
        // Set before any AWT work so fonts and images can be used on a server without a display;
        // the property only takes effect if set before AWT first initialises.
        System.setProperty("java.awt.headless", "true");
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        DataFormatter formatter = new DataFormatter();
        // The max with 1 keeps at least one row, so the image is never zero pixels high.
        int rowCount = Math.max(sheet.getLastRowNum() + 1, 1);
        int columnCount = 1;
        for (Row row : sheet) {
            // getLastCellNum is one past the last cell's index, so cells in columns A and C give
            // 3; a row with no cells gives -1 and leaves the count unchanged.
            columnCount = Math.max(columnCount, row.getLastCellNum());
        }
        String[][] texts = new String[rowCount][columnCount];
        for (Row row : sheet) {
            for (Cell cell : row) {
                // Cells missing from a row leave null in the grid; they get a border but no text.
                texts[row.getRowNum()][cell.getColumnIndex()] = formatter.formatCellValue(cell);
            }
        }

        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        // A 1×1 scratch image only supplies font metrics, because the real image's size depends on
        // the measurements.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D scratchGraphics = scratch.createGraphics();
        FontMetrics metrics = scratchGraphics.getFontMetrics(font);
        scratchGraphics.dispose();

        int[] columnWidths = new int[columnCount];
        // The extra pixel, like the +1 on the height, holds the right and bottom border, since
        // drawRect covers width+1 pixels.
        int tableWidth = 1;
        for (int column = 0; column < columnCount; column++) {
            int width = MIN_COLUMN_WIDTH;
            for (String[] rowTexts : texts) {
                if (rowTexts[column] != null) {
                    // For example, text 50 pixels wide gives a 62-pixel column.
                    width = Math.max(width, metrics.stringWidth(rowTexts[column]) + 2 * CELL_PADDING);
                }
            }
            columnWidths[column] = width;
            tableWidth += width;
        }
        int rowHeight = metrics.getHeight() + 2 * CELL_PADDING;
        // For example, a font height of 15 gives 27-pixel rows, and 3 rows give an image 82 pixels
        // high.
        int tableHeight = rowCount * rowHeight + 1;

        // A gray image keeps a 3000-row sheet within a modest amount of memory.
        BufferedImage image = new BufferedImage(tableWidth, tableHeight, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, tableWidth, tableHeight);
            graphics.setFont(font);
            graphics.setStroke(new BasicStroke(1));
            for (int row = 0; row < rowCount; row++) {
                int top = row * rowHeight;
                int left = 0;
                for (int column = 0; column < columnCount; column++) {
                    graphics.setColor(Color.GRAY);
                    graphics.drawRect(left, top, columnWidths[column], rowHeight);
                    if (texts[row][column] != null) {
                        graphics.setColor(Color.BLACK);
                        // The baseline sits one ascent below the padding, so the tops of the
                        // glyphs start CELL_PADDING below the border.
                        graphics.drawString(texts[row][column], left + CELL_PADDING, top + CELL_PADDING + metrics.getAscent());
                    }
                    left += columnWidths[column];
                }
            }
        } finally {
            graphics.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
