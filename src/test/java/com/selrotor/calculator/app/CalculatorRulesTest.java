/*
 * Checks Calculator rules directly, with the test class as its listener. setInput feeds keys by
 * their labels, and each refresh stores the primary, secondary and memory texts and the history
 * list in fields. The assertions read whatever the latest refresh left. Each Calculator is built
 * on the app's files directory, where its stored state lives.
 */
package com.selrotor.calculator.app;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest implements Calculator.CalculatorListener {
    private Calculator calculator;
    private String primary;
    private String secondary;
    private String memory;
    private ArrayList<Calculator.Cal_Calculation> history;

    @Override
    public void onRefresh(String primary, String secondary, String memory, ArrayList<Calculator.Cal_Calculation> calculations) {
        this.primary = primary;
        this.secondary = secondary;
        this.memory = memory;
        history = calculations;
    }

    @Override
    public void onCalculated(long delay) {
    }

    @Before
    public void create() {
        calculator = new Calculator(RuntimeEnvironment.getApplication().getFilesDir());
        calculator.setCalculatorListener(this);
        // Typing and clearing an entry gives every test the same cleared starting state.
        in("1", "C");
    }

    private void in(String... keys) {
        for (String key : keys) {
            calculator.setInput(key);
        }
    }

    private void shows(String primary, String secondary) {
        assertEquals(primary, this.primary);
        assertEquals(secondary, this.secondary);
    }

    @Test
    public void operatorAfterOperatorSwapsAndChainComputesFirst() {
        // A second operator replaces the first, so 7 + × leaves 7 ×.
        in("7", "+", "×");
        shows("7.", "7. ×");
        in("3");
        shows("21.", "7. × 3.");
        // An operator after a full expression computes it first: 1 + 2 × gives 3 and records it.
        // That makes two history entries, with the newest at index 0.
        in("C", "1", "+", "2", "×");
        shows("3.", "3. ×");
        assertEquals(2, history.size());
        assertEquals(new BigDecimal("3"), history.get(0).getResult());
        in("4");
        shows("12.", "3. × 4.");
    }

    @Test
    public void percentage() {
        // With − or +, % takes that percent of the first operand, so 10% of 200 is 20. With × or ÷
        // it turns 10 into 0.1, and on its own it divides by 100.
        in("2", "0", "0", "−", "1", "0", "%");
        shows("180.", "200. − 20.");
        in("C", "2", "0", "0", "×", "1", "0", "%");
        shows("20.", "200. × 0.1");
        in("C", "5", "0", "÷", "1", "0", "%");
        shows("500.", "50. ÷ 0.1");
        in("C", "5", "0", "%");
        shows("0.5", "0.5");
    }

    @Test
    public void power() {
        in("4", "×ⁿ", ".", "5");
        assertEquals("2.", primary);
        // 2 to the power -1.5 is about 0.353553390593, cut to twelve significant digits.
        in("C", "2", "×ⁿ", "1", ".", "5", "±");
        shows("0.35355339059", "2. ×ⁿ -1.5");
        // Zero to a negative power and a negative base to a fractional power both show 0. rather
        // than an error.
        in("C", "0", "×ⁿ", "1", "±");
        assertEquals("0.", primary);
        in("C", "2", "±", "×ⁿ", ".", "5");
        assertEquals("0.", primary);
    }

    @Test
    public void twelveDigitLimit() {
        // The thirteenth digit is ignored, also after leading zeros in a fraction.
        in("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "1", "2", "3");
        assertEquals("123,456,789,012.", primary);
        in("C", "0", ".", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "1", "2");
        assertEquals("0.00000000001", primary);
    }

    @Test
    public void backspace() {
        // Backspace on the result left by m+ edits it: 4.5 becomes 4., and new digits extend it.
        in("1", ".", "5", "×", "3", "m+", "←");
        shows("4.", "4.");
        in("2");
        shows("4.2", "4.2");
        in("C", "1", ".", "5", "0", "←");
        shows("1.5", "1.5");
        // Removing the last digit of -5 leaves a cleared entry with an empty secondary line.
        in("C", "5", "±", "←");
        shows("0.", "");
        // Backspace on the second operand drops it and leaves the operator pending.
        in("C", "3", "×", "4", "←");
        shows("3.", "3. ×");
        in("5");
        shows("15.", "3. × 5.");
    }

    @Test
    public void clearEntryOnUntouchedSecondOperand() {
        // CE before any digit of the second operand drops the pending operator.
        in("7", "+", "CE");
        shows("7.", "7.");
        in("+", "2");
        shows("9.", "7. + 2.");
    }

    @Test
    public void errorsRecordNothingAndThaw() {
        // Dividing by zero records nothing, and an operator after the error continues from the
        // first operand.
        in("1", "÷", "0", "C");
        assertEquals(0, history.size());
        in("1", "÷", "0", "+");
        shows("1.", "1. +");
        assertEquals(0, history.size());
        // Twelve nines to the power 99 overflow; backspace and ± then give these exact exponent
        // forms.
        in("C", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "×ⁿ", "9", "9");
        assertEquals("Number is too big", primary);
        in("←");
        assertEquals("999.999999991e105", primary);
        in("±");
        assertEquals("1.000000000009e-108", primary);
    }

    @Test
    public void historyKeepsNewestHundred() {
        // 101 additions of i + 1 give results 2 to 102; only the newest 100 stay, so 102 is first
        // and 3 is last.
        for (int i = 1; i <= 101; i++) {
            calculator.setInput(new BigDecimal(i));
            in("+", "1", "C");
        }
        assertEquals(100, history.size());
        assertEquals(new BigDecimal("102"), history.get(0).getResult());
        assertEquals(new BigDecimal("3"), history.get(99).getResult());
        // Clearing the history refreshes the listener with the emptied list.
        history = null;
        in("CC");
        assertEquals(0, history.size());
    }

    @Test
    public void unreadableStoreStartsFresh() throws Exception {
        // Leaves memory, history and a live entry behind, so the corrupted store has something to
        // lose.
        in("5", "m+", "C", "2", "+", "2", "C", "8");
        calculator.storeOperation();
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        // Overwrites the store file the calculator saved under the files directory.
        java.nio.file.Files.write(data.toPath(), "not a calculation".getBytes());
        // Setting the listener on the new instance refreshes it, and its state must come back
        // empty instead of failing on the bad file.
        new Calculator(data.getParentFile()).setCalculatorListener(this);
        shows("0.", "");
        assertEquals("", memory);
        assertEquals(0, history.size());
    }
}
