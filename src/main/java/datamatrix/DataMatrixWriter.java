package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * This object renders a Data Matrix code as a BitMatrix 2D array of greyscale
 * values.
 */
public final class DataMatrixWriter implements Writer {

    /**
     * Scales a {@link ByteMatrix} with an integer and returns the scaled result
     * in a {@link BitMatrix}.
     *
     * @param matrix Byte matrix to scale
     * @param width Width to scale to
     * @param height Height to scale to
     * @return scaled BitMatrix
     */
    private static BitMatrix scaleToBitMatrix(ByteMatrix matrix, int width, int height) {
        // The output is never smaller than the symbol in either direction, whatever size was
        // requested.
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);
        // Largest whole module size that fits both axes. For a 10x10 symbol in 35x25: multiple =
        // min(3, 2) = 2, padLeft = (35 - 20) / 2 = 7, padTop = (25 - 20) / 2 = 2.
        int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int padLeft = (outputWidth - matrixWidth * multiple) / 2;
        int padTop = (outputHeight - matrixHeight * multiple) / 2;
        BitMatrix output;
        // Padding calc
        if (height < matrixHeight || width < matrixWidth) {
            output = new BitMatrix(matrixWidth, matrixHeight);
            padLeft = 0;
            padTop = 0;
        } else {
            output = new BitMatrix(width, height);
        }
        // Scaling calc
        output.clear();
        for (int inputY = 0, outputY = padTop; inputY < matrixHeight; inputY++, outputY += multiple) {
            for (int inputX = 0, outputX = padLeft; inputX < matrixWidth; inputX++, outputX += multiple) {
                // Only cells equal to 1 are drawn, each as a multiple-by-multiple block.
                if (matrix.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

    /**
     * Encodes the placement and a symbolInfo into a matrix scaled to 'width'
     * and 'height'.
     *
     * @param placement Encoded placement
     * @param symbolInfo SymbolInfo symbol info with symbol size informations.
     * @param width Desired width, in pixels > encoder size
     * @param height Desired height, in pixels > encoder size
     * @return BitMatrix
     */
    private static BitMatrix encodeToBitMatrix(DefaultPlacement placement, SymbolInfo symbolInfo, int width, int height) {
        int matrixWidth = symbolInfo.getSymbolDataWidth();
        int matrixHeight = symbolInfo.getSymbolDataHeight();
        int matrixRegionWidth = symbolInfo.getSymbolWidth();
        int matrixRegionHeight = symbolInfo.getSymbolHeight();
        ByteMatrix result = new ByteMatrix(matrixRegionWidth, matrixRegionHeight);
        int rowOffset = 0;
        // rowOffset advances only when a row is written. When matrixHeight is a multiple of
        // symbolInfo.e, result gets two extra rows per block, e.g. 14 rows with e = 14 give 16.
        for (int matrixY = 0; matrixY < matrixHeight; matrixY++) {
            // Write the top pattern
            if (matrixY % symbolInfo.matrixHeight == 0) {
                int columnOffset = 0;
                for (int matrixX = 0; matrixX < matrixRegionWidth; matrixX++) {
                    // Alternates, true on even columns.
                    result.set(columnOffset, rowOffset, (matrixX % 2) == 0);
                    columnOffset++;
                }
                rowOffset++;
            }
            // Write the left border, the data and the right pattern
            int columnOffset = 0;
            for (int matrixX = 0; matrixX < matrixWidth; matrixX++) {
                // A true module opens each block of symbolInfo.d columns. The closing module
                // alternates by row, true on even matrixY.
                if (matrixX % symbolInfo.matrixWidth == 0) {
                    result.set(columnOffset, rowOffset, true);
                    columnOffset++;
                }
                result.set(columnOffset, rowOffset, placement.getBit(matrixX, matrixY));
                columnOffset++;
                if (matrixX % symbolInfo.matrixWidth == symbolInfo.matrixWidth - 1) {
                    result.set(columnOffset, rowOffset, (matrixY % 2) == 0);
                    columnOffset++;
                }
            }
            rowOffset++;
            // Write the bottom pattern
            if (matrixY % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
                columnOffset = 0;
                for (int matrixX = 0; matrixX < matrixRegionWidth; matrixX++) {
                    result.set(columnOffset, rowOffset, true);
                    columnOffset++;
                }
                rowOffset++;
            }
        }
        return scaleToBitMatrix(result, width, height);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }
        // Zero is accepted and yields the symbol at natural size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
        }
        // Try to get force shape and size preferences
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        if (hints != null) {
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            minSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
            if (minSize == null) {
                minSize = null;
            }
            maxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
            if (maxSize == null) {
                maxSize = null;
            }
        }
        // 1) step high-level encodation
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
        // 2) step choosse symbol (ec-level 200)
        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);
        // 3) step encode error correction
        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);
        // 4) step low-level encoding
        DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
        placement.place();
        // 5) write to image
        return encodeToBitMatrix(placement, symbolInfo, width, height);
    }
}
