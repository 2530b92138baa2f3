/*
 * Reads or skips bit fields from a shared BitStream. One method skips a fixed header with two
 * optional parts, and one reads an escape-coded integer. A third skips a scaling list and uses the
 * escape reader for its coefficient count. Every method advances the stream, so callers must
 * invoke each one at the matching position.
 */
package unnamed;

public abstract class BitReaderUtils {

    /**
     * Always consumes 13 bits. It consumes 5 more if the first flag is set and 6 more if the
     * second is set, so both set gives 24 bits.
     */
    public static void skipHeaderFlags(BitStream bits) {
        bits.skipBits(3);
        bits.skipBits(8);
        boolean nalHrdParametersPresent = bits.readBit();
        boolean vclHrdParametersPresent = bits.readBit();
        if (nalHrdParametersPresent) {
            bits.skipBits(5);
        }
        if (vclHrdParametersPresent) {
            bits.skipBits(6);
        }
    }

    /**
     * Reads a value that continues into the escape fields while all bits read so far are set.
     * Returns -1 if not enough bits are left.
     */
    public static int readCodeWithEscape(
            BitStream bits, int primaryBits, int escapeBits, int escapeBitsBits) {
        int maxPossibleBits =
                Math.max(Math.max(primaryBits, escapeBits), escapeBitsBits);
        // Keeping every width at 31 or less keeps 1 << width a positive int.
        Require.checkState(maxPossibleBits <= 31);
        int primaryBitsMax = (1 << primaryBits) - 1;
        int escapeBitsMax = (1 << escapeBits) - 1;
        // The sum is not kept. The call serves only to check the largest possible total: both
        // maxima plus 1 << escapeBitsBits.
        BitMath.checkedAdd(
                BitMath.checkedAdd(primaryBitsMax, escapeBitsMax), 1 << escapeBitsBits);
        if (bits.bitsLeft() < primaryBits) {
            return -1;
        }
        int primaryBitsValue = bits.readBits(primaryBits);

        // Take primaryBits 5. Values 0 to 30 return at once, while 31 escapes. If the 8-bit escape
        // field then reads 4, the result is 35. If it reads 255, the next escapeBitsBits bits are
        // also added.
        if (primaryBitsValue < primaryBitsMax) {
            return primaryBitsValue;
        }

        if (bits.bitsLeft() < escapeBits) {
            return -1;
        }
        int escapeCodeBitsValue = bits.readBits(escapeBits);
        primaryBitsValue += escapeCodeBitsValue;
        if (escapeCodeBitsValue < escapeBitsMax) {
            return primaryBitsValue;
        }

        if (bits.bitsLeft() < escapeBitsBits) {
            return -1;
        }
        int escapeBitsBitsValue = bits.readBits(escapeBitsBits);
        return primaryBitsValue + escapeBitsBitsValue;
    }

    /**
     * Mode 0 skips 6 bits. Modes 1 and 2 read the escape code with widths 5, 8 and 16, plus one,
     * as the coefficient count. A -1 from that read makes the count 0. Mode 3 reads nothing more.
     */
    public static void skipScalingList(BitStream bits) {
        int scalingListPredModeFlag = bits.readBits(2);
        if (scalingListPredModeFlag == 0) {
            bits.skipBits(6);
            return;
        }

        int coefNum =  (readCodeWithEscape(bits, 5, 8, 16)+1);

        if(scalingListPredModeFlag == 1){

            bits.skipBits(7*coefNum);

        }
        else if (scalingListPredModeFlag == 2) {
            boolean interpolate;

            int stride;
            int maxlength;
            int skiplength;
            // A set bit selects stride 1 and fields of 7 and 8 bits. A clear bit selects stride 5
            // and fields of 5 and 6 bits.
            if (interpolate=bits.readBit()) {
                stride=1;
                skiplength=7;
                maxlength=8;
            }else{
                stride=5;
                skiplength=5;
                maxlength=6;
            }

            for (int i = 0; i < coefNum; i++) {
                int delta;

                if (bits.readBit()){
                    bits.skipBits(7);
                    delta=0;
                }else{
                    // Because && short-circuits, the skiplength field is read only when the 2-bit
                    // prefix is 3. The extra bit is skipped only when that field is nonzero.
                    if (bits.readBits(2)==3 && bits.readBits(skiplength)*stride!=0) {
                        bits.skipBit();
                    }
                    delta=bits.readBits(maxlength)*stride;

                    // A delta of 0 or 180 skips neither this bit nor the read at the end of the
                    // loop.
                    if(delta!=0 && delta!=180){
                        bits.skipBit();
                    }
                    bits.skipBit();
                }

                // A set bit here also advances i, so this entry counts as two coefficients.
                if (delta!=0 && delta!=180 && bits.readBit()){
                    i++;
                }
            }
        }
    }
}
