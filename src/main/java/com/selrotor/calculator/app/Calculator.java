/*
 * Implements a keypad calculator engine. Key strings passed to setInput are classified and routed
 * to handlers that edit a serializable Cal_Operation, which holds two operand strings, an operator
 * and state flags. When a handler returns a nonzero result, doFireWork evaluates the pending
 * expression and sends the result, expression, memory and history text to the CalculatorListener.
 * Typed trailing decimal zeros survive reformatting because the static formatters' minimum
 * fraction digits move in step with the Toggle and TogglePost fields. doDelay calls the listener
 * directly, so a listener must be set before input reaches the second operand while
 * auto-completion is on.
 */
package com.selrotor.calculator.app;

import com.selrotor.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class Calculator {
	
	/**
	 * Receives engine output: onRefresh gets the result text, the expression line, the memory line
	 * (empty unless memory holds a value) and the live history list; onCalculated gets the
	 * auto-completion delay in milliseconds each time doDelay arms the timer.
	 */
	public interface CalculatorListener {
	
		public void onRefresh(String primary, String secondary, String memory, ArrayList<Cal_Calculation> calculations);
		public void onCalculated(long delay); 
	
	};
	
	/**
	 * Categories produced by getInputType; Unknown matches no case in setInput, so such a key
	 * causes no refresh.
	 */
	public enum Cal_InputType {
		
		Numeric,
		Operator,
		DecimalSeparator,
		SignedUnsigned,
		Backspace,
		ClearAll,
		ClearEntry,
		ClearCalculation,
		Unknown
	
	};
	
	/**
	 * Operand2 becomes active only after an arithmetic operator is chosen, and doCalculate returns
	 * to Operand1.
	 */
	public enum Cal_Operand {
		
		Operand1,
		Operand2
	
	};
	
	/**
	 * Touch marks an operand the user typed, recalled or transformed; Untouch marks one still
	 * holding a default or computed value, which doBackspace treats as a clear entry and
	 * doFireWork keeps off the expression line.
	 */
	public enum Cal_OperandState { 
		
		Untouch,		
	    Touch	
		
	};
	
	public enum Cal_Operator {
		
		Add,
		Sub,		
		Mul,		
		Div,	
		Per,
		Eql,
		C,
		CE,
		CC,
		MC,
		MA,
		MS,
		MR,
		Pow,
		None    
	};
	
	/**
	 * Calculated follows doCalculate, so the next digit on Operand1 starts fresh; Operated follows
	 * an operator key, so Operand2 still holds its placeholder and the next digit replaces it.
	 */
	public enum Cal_State {

		Calculated,
		Operated,
		None
	};
	
	/**
	 * 
	 * USAGE: Store elements of a calculation, and assess results without the need of re-calculation	 
	 *
	 */
	public static class Cal_Calculation implements Serializable {
	
		private BigDecimal mOp1;
		private BigDecimal mOp2;
		private Cal_Operator mOpt;
		private BigDecimal mResult;
		
		/**
		 * doCalculate builds these for history, and doCalculateInstance keeps one for doClearAll
		 * to record.
		 */
		public Cal_Calculation ( BigDecimal op1, BigDecimal op2, Cal_Operator opt, BigDecimal result ) {
		
			setOperand1(op1);
			setOperand2(op2);
			setOperator(opt);
			setResult(result);
		
		};
		
		public BigDecimal getOperand1() {
			return mOp1;
		}

		public void setOperand1( BigDecimal op1 ) {
			mOp1 = op1;
		}

		public BigDecimal getOperand2() {
			return mOp2;
		}

		public void setOperand2( BigDecimal op2 ) {
			mOp2 = op2;
		}

		public BigDecimal getResult() {
			return mResult;
		}

		public void setResult( BigDecimal result ) {
			mResult = result;
		}

		public Cal_Operator getOperator() {
			return mOpt;
		}

		public void setOperator( Cal_Operator opt ) {
			mOpt = opt;
		}
		
	};	

	/**
	 * add and sub accumulate at MATHCONTEXT precision and set Memorizing, which makes doFireWork
	 * show the register and lets MR recall it.
	 */
	public static class Cal_Memory implements Serializable {
		
		private BigDecimal mMemory = ZERO;
		private MemoryState mMemoryState = MemoryState.None;
		
		public Cal_Memory(){}
		
		public void add ( BigDecimal value ) {
			mMemory = mMemory.add(value, MATHCONTEXT);
			mMemoryState = MemoryState.Memorizing;
		}
		
		public void sub ( BigDecimal value ) {
			mMemory = mMemory.subtract(value, MATHCONTEXT);
			mMemoryState = MemoryState.Memorizing;
		}
		
		public void reset (){
			// Subtracting the value from itself gives zero; state None hides the memory line and
			// makes MR a no-op.
			mMemory = mMemory.subtract(mMemory, MATHCONTEXT);
			mMemoryState = MemoryState.None;
		}
		
		public BigDecimal getMemory(){
			return mMemory;
		}
		
		public MemoryState getMemoryState() {
			return mMemoryState;
		}
		
		public enum MemoryState {
			
			Memorizing,
		 	None
		
		};
	
	};

	/**
	 * 
	 * 
	 * USAGE: Store elements of a calculation
	 *
	 */
	public static class Cal_Operation implements Serializable {

		/**
		 * When true, doDelay stamps Timestamp and the second-operand handlers clear the pending
		 * expression once mDelay has passed since that stamp.
		 */
		public boolean AutoCompletion = true;
		/**
		 * Milliseconds of the last Operand2 edit while auto-completion was on; 0 means no timer is
		 * armed.
		 */
		public long Timestamp = 0;
		public String Operand1 = "0";
		public String Operand2 = "0";
		/**
		 * Toggle is set once the separator key was pressed for the active operand; TogglePost is
		 * the index the separator has or will take. doResetToggle rederives both from the operand
		 * text.
		 */
		public Boolean Toggle = false;
		public Integer TogglePost = -1; // -1 as nothing
		public Cal_Operand Operand = Cal_Operand.Operand1;
		public Cal_OperandState OperandState = Cal_OperandState.Untouch;
		public Cal_Operator Operator = Cal_Operator.None;
		public Cal_State State = Cal_State.None;
		/**
		 * Null after division by zero or an out-of-range instant result.
		 */
		public Cal_Calculation Calculation = null;
		public ArrayList<Cal_Calculation> Calculations = new ArrayList<Cal_Calculation>();
		public Cal_Memory Memory = new Cal_Memory();
		
		/**
		 * Checks operands, operator and states only, so doClearAll returns 0 even while history or
		 * memory hold data.
		 */
		public boolean getIfIsReset() {
			return "0".equals(Operand1)
				&& "0".equals(Operand2)
				&& Operand == Cal_Operand.Operand1
				&& Operator == Cal_Operator.None			
				&& State == Cal_State.None
				&& OperandState == Cal_OperandState.Untouch; 
		};
		/**
		 * Used by doInputNumeric to cap the active operand at MAX_PRECISION characters.
		 */
		public int getPrecisionOfActiveOperand() {
			
			int result = -1;
			
			switch ( Operand ) {  
			
			case Operand1:
				result = getPrecisionOfOperand1();
				break;
			case Operand2:
				result = getPrecisionOfOperand2();
				break;
			
			};
			
			return result;
		
		};
		/**
		 * Counts every character except the separator, so a minus sign counts too: "-12.5" gives
		 * 4.
		 */
		public int getPrecisionOfOperand1() {
			return Operand1.replace(".", "").trim().length();
		};
		public int getPrecisionOfOperand2() {
			return Operand2.replace(".", "").trim().length();
		};
		/**
		 * History, memory, Calculation and AutoCompletion are kept, and the formatters' fraction
		 * digits are left for the caller to realign.
		 */
		public void reset() {
			
			// Perform reset
			Operand1 = "0";
			Operand2 = "0";
			Operand = Cal_Operand.Operand1;
			OperandState = Cal_OperandState.Untouch;
			Operator = Cal_Operator.None;
			State = Cal_State.None;
			Toggle = false;
			TogglePost = -1;
			
			resetTimestamp();				
		};
		public void resetEntry() {
			
			switch ( OperandState ) {  
			
			// A typed Operand1 is cleared with any operator. A typed Operand2 returns to the
			// operator's placeholder (0 for Add and Sub, 1 for Mul, Div and Pow), and Operated
			// lets the next digit replace it.
			case Touch :
				
				switch ( Operand ) {
				
				case Operand1:
					
					Operand1 = "0";
					Operand2 = "0";
					
					Operand = Cal_Operand.Operand1;
					Operator = Cal_Operator.None;
					State = Cal_State.None;
				
					break;
				case Operand2:
					
					switch ( Operator ) {  
					
					case Add:
					case Sub:
						Operand2 = "0";
						break;
					case Mul:
					case Div:
					case Pow:
						Operand2 = "1";
						break;
					
					}
					
					State = Cal_State.Operated;
					
					break;
				
				}
				
				OperandState = Cal_OperandState.Untouch;
				
				break;
			case Untouch:
				
				switch ( Operand ) {  
				
				case Operand1:
					
					Operand1 = "0";
					Operand2 = "0";
					
					Operand = Cal_Operand.Operand1;
					Operator = Cal_Operator.None;
					State = Cal_State.None;
					
					OperandState = Cal_OperandState.Untouch;
				
					break;
				// An untyped Operand2 means the operator key was pressed last, so clearing drops
				// the operator and returns to Operand1, which is flagged Touch so it shows on the
				// expression line.
				case Operand2:
					
					Operand2 = "0";					
					
					Operand = Cal_Operand.Operand1;
					Operator = Cal_Operator.None;
					State = Cal_State.None;
					
					OperandState = Cal_OperandState.Touch;
					
					break;
				
				};
				
				break;
			
			}
			
			resetTimestamp();	
			
		};
		public void resetTimestamp() {
			Timestamp = 0;			
		};

	};
	
	/**
	 * Bounds for the instant result; beyond them doCalculateInstance freezes input.
	 */
	public static final BigDecimal DOUBLE_MAX_VALUE = BigDecimal.valueOf( Double.MAX_VALUE );
	public static final BigDecimal DOUBLE_MIN_VALUE = DOUBLE_MAX_VALUE.negate();	 
	/**
	 * Plain display range for switchPattern: magnitudes from 1e-11 up to, but not including, 1e12
	 * print without an exponent.
	 */
	public static final BigDecimal MAX_POSITIVE_VALUE = new BigDecimal("1000000000000");
	public static final BigDecimal MIN_POSITIVE_VALUE = new BigDecimal("0.00000000001");
	public static final BigDecimal MAX_NEGATIVE_VALUE = MIN_POSITIVE_VALUE.negate();
	public static final BigDecimal MIN_NEGATIVE_VALUE = MAX_POSITIVE_VALUE.negate();
	public static final BigDecimal ZERO = BigDecimal.ZERO;
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal TEN = BigDecimal.TEN;
	public static final BigDecimal HUNDRED = new BigDecimal("100");
	
	/**
	 * At most 11 fraction digits and no grouping, so CALC_FORMATTER output parses back with new
	 * BigDecimal.
	 */
	public static final String FORMAT_PATTERN_1 = "##0.###########"; // CALCULATOR ENGINE
	public static final String FORMAT_PATTERN_2 = "#,##0.###########"; // DISPLAY ENGINE
	public static final String FORMAT_PATTERN_3 = "##0.###########E0";
	
	/**
	 * Cap on sign and digit characters per operand; MATHCONTEXT adds 18, giving 30 significant
	 * digits for arithmetic.
	 */
	public static final int MAX_PRECISION = 12;
	public static final int MAX_CALCULATION_STORE = 100;
	
	/**
	 * Every formatter here is static, so patterns and fraction-digit settings are shared by all
	 * Calculator instances and changed by doAdjustFractionDigits, doResetToggle and switchPattern.
	 */
	public static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(){
		{
			setDecimalSeparator('.');
			setExponentSeparator("e");
			setGroupingSeparator(',');
		}
	};
	/**
	 * Produces the stored operand strings. Its minimum fraction digits track the fraction digits
	 * typed, so "1.50" reformats as "1.50", not "1.5".
	 */
	public static final DecimalFormat CALC_FORMATTER = new DecimalFormat(FORMAT_PATTERN_1){
		{
			setDecimalSeparatorAlwaysShown(false);
			setDecimalFormatSymbols(SYMBOLS);
		}
	};
	/**
	 * Formats the primary result; its fraction digits are never adjusted.
	 */
	public static final DecimalFormat DISP_FORMATTER = new DecimalFormat(FORMAT_PATTERN_2){
		{
			setDecimalSeparatorAlwaysShown(true);
			setDecimalFormatSymbols(SYMBOLS);
		}
	};
	public static final DecimalFormat MEMO_FORMATTER = new DecimalFormat(FORMAT_PATTERN_2){
		{
			setDecimalSeparatorAlwaysShown(false);
			setDecimalFormatSymbols(SYMBOLS);
		}
	};
	/**
	 * Render the operands on the expression line and copy CALC_FORMATTER's minimum fraction digits
	 * for the operand being typed.
	 */
	public static final DecimalFormat OPRN_1_FORMATTER = new DecimalFormat(FORMAT_PATTERN_2){
		{
			setDecimalSeparatorAlwaysShown(true);
			setDecimalFormatSymbols(SYMBOLS);
		}
	};
	public static final DecimalFormat OPRN_2_FORMATTER = new DecimalFormat(FORMAT_PATTERN_2){
		{
			setDecimalSeparatorAlwaysShown(true);
			setDecimalFormatSymbols(SYMBOLS);
		}
	};
	/**
	 * Precision 30 with HALF_UP rounding; used for every parse and arithmetic step.
	 */
	public static MathContext MATHCONTEXT = new MathContext( MAX_PRECISION + 18 );

	// Switches to scientific notation for values outside the plain display range
	public static DecimalFormat switchPattern( DecimalFormat formatter, BigDecimal num, boolean decimalSeparatorAlwaysShown ) {
		
		
		// Zero always stays plain. For example, 2000000000000 and 0.000000000005 take the exponent
		// pattern, while -0.5 and 999999999999 stay plain.
		if ( num.compareTo( ZERO ) != 0 &&
				( ( num.compareTo( MIN_POSITIVE_VALUE ) < 0 || num.compareTo( MAX_POSITIVE_VALUE ) >= 0 ) 
				&& ( num.compareTo( MIN_NEGATIVE_VALUE ) <= 0 || num.compareTo( MAX_NEGATIVE_VALUE ) > 0 ) 
				) ) {
			
				// Only the pattern changes here; fraction digits and separator visibility are left
				// as applyPattern sets them.
				formatter.applyPattern( FORMAT_PATTERN_3 );
			
		} else {
			
				// The minimum fraction digits set for typed trailing zeros are kept across
				// applyPattern, which would reset them.
				int minimumFractionDigits = formatter.getMinimumFractionDigits();
				// The plain pattern is reapplied on every call because an earlier call may have
				// left this shared formatter on the exponent pattern.
				formatter.applyPattern( FORMAT_PATTERN_2 );
				formatter.setMinimumFractionDigits( minimumFractionDigits );
				formatter.setDecimalSeparatorAlwaysShown( decimalSeparatorAlwaysShown );
			
		}

		return formatter;
	}
	
	/**
	 * Keys are the symbols setInput receives; two keys map to MS. Clear keys are absent because
	 * getInputType recognises them separately.
	 */
	public static Hashtable<String,Cal_Operator> Cal_OperatorMapping = new Hashtable<String, Calculator.Cal_Operator>() {
		{
			put( "+", Cal_Operator.Add );
			put( "\u2212", Cal_Operator.Sub );
			put( "\u00d7", Cal_Operator.Mul );
			put( "\u00f7", Cal_Operator.Div );
			put( "%", Cal_Operator.Per );
			put( "=", Cal_Operator.Eql );
			put( "mc", Cal_Operator.MC );
			put( "m+", Cal_Operator.MA );
			put( "m-", Cal_Operator.MS );
			put( "m\u2212", Cal_Operator.MS );
			put( "mr", Cal_Operator.MR );
			put( "\u00d7\u207f", Cal_Operator.Pow );
			
		}
	};

	private File mWorkingDir;
	private CalculatorListener mCalculatorListener;
	private Cal_Operation mOperation;
	/**
	 * Idle milliseconds after which auto-completion starts a new calculation.
	 */
	private long mDelay = 2000;
	/**
	 * While true, setInput ignores digit, separator, sign and operator keys; only
	 * doCalculateInstance sets or clears it.
	 */
	private boolean mFreeze = false;
	/**
	 * Last in-range instant result, zero after division by zero or overflow.
	 */
	private BigDecimal mInstantResult = ZERO;
	
	public Calculator( File workingDir ) {
		
		mWorkingDir = workingDir;		
		
		mOperation = new Cal_Operation();
		
		doClearAll();
	
	};
	
	public boolean getIfAutoCompletionOn() {
		return mOperation.AutoCompletion;
	}
	
	public boolean getIfFrozen() {
		return mFreeze;
	}
	
	public boolean getIfOperand1Active() {
		return mOperation.Operand == Cal_Operand.Operand1;
	}
	
	public boolean getIfOperandTouch() {
		return mOperation.OperandState == Cal_OperandState.Touch;
	}
	
	public BigDecimal getResult() {
		return mInstantResult;
	}
	
	/**
	 * Reverse lookup by scanning the table; for MS the key returned depends on Hashtable iteration
	 * order, and an unmapped operator yields "".
	 */
	private String getOperatorString( Cal_Operator opt ) {
		
		Iterator<String> keys = Cal_OperatorMapping.keySet().iterator();
		String key = "";
		
		while(keys.hasNext()){
			
		     key = keys.next();
		     
		     if ( Cal_OperatorMapping.get(key) == opt) {
		    	return key;
		     }
		    		 
		}
		
		return "";
		
	};
	
	/**
	 * The single-key tests are substring checks, so order matters: "c" is tried before "ce" and
	 * "cc", and a digit run such as "12" also counts as Numeric.
	 */
	private Cal_InputType getInputType( String input ) {
		
		return "1234567890".indexOf(input) > -1 ? Cal_InputType.Numeric :
			   Cal_OperatorMapping.containsKey(input) ? Cal_InputType.Operator :
		       ".".indexOf(input) > -1 ? Cal_InputType.DecimalSeparator :
		       "\u2190".indexOf(input) > -1 ? Cal_InputType.Backspace :
			   "\u00b1".indexOf(input) > -1 ? Cal_InputType.SignedUnsigned :
		       "c".indexOf(input) > -1 ? Cal_InputType.ClearAll :
		       "ce".indexOf(input) > -1 ? Cal_InputType.ClearEntry :
		       "cc".indexOf(input) > -1 ? Cal_InputType.ClearCalculation :
		    	   Cal_InputType.Unknown;
		
	};
	
	public void storeOperation() {
		doStoreOperation();
	};
	
	/**
	 * The current operation is cleared, recording any typed expression, before the saved one
	 * replaces it. The listener is assigned after loading, so the refresh inside doLoadOperation
	 * does not reach it; the final doFireWork delivers the loaded state.
	 */
	public void setCalculatorListener( CalculatorListener calculatorListener ) {
		
		doClearAll();
		
		doLoadOperation();

		mCalculatorListener = calculatorListener;

		// Routing the information to UI
		doFireWork();

	};
	
	/**
	 * Arms the timer at once if Operand2 is active and auto-completion is on, or clears the stamp
	 * if it is off.
	 */
	public void setAutoCompletion( boolean status ) {
		
		// Set property
		mOperation.AutoCompletion = status;
		
		// Allow delay
		doDelay();		
		
	};
	
	/**
	 * The number is rounded to CALC_FORMATTER's fraction digits; doResetToggle then aligns the
	 * formatters with the resulting text.
	 */
	public void setInput( BigDecimal input ) {
		
		switch ( mOperation.Operand ) {
		
		case Operand1:
			
			mOperation.Operand1 = CALC_FORMATTER.format( input );
			
			break;
		case Operand2:
			
			mOperation.Operand2 = CALC_FORMATTER.format( input );
			
			break;
		
		}
			
		mOperation.OperandState = Cal_OperandState.Touch;
		mOperation.State = Cal_State.None;
		
		// Keep the state of toggle
		doResetToggle();
		
		// Routing the information to UI
		doFireWork();
		
	};
	
	public void setInput( String input ) {
		
		Sys.track( "setInput", input );
				
		int refresh = 0;
		
		// Lowercasing lets upper-case clear and memory labels match. Handlers return 1 to request
		// a refresh, and 0 when the key was rejected or already refreshed itself.
		String s = input.toLowerCase();

		switch ( getInputType(s) ) { 
		
		case Numeric:
			
			if ( mFreeze == false ) {
				refresh = doInputNumeric( s );
			}
			
			break;
		case DecimalSeparator:
			
			if ( mFreeze == false ) {
				refresh = doInputDecimalSeparator();
			}
			
			break;
		case SignedUnsigned:
			
			if ( mFreeze == false ) {
				refresh = doSignedUnsigned();
			}
			
			break;
		case Operator:
			
			if ( mFreeze == false ) {
				refresh = doInputOperator( s );
			}
			
			break;
			
		// ------------------------------------------------------------------------------------
		// Clear section
		// ------------------------------------------------------------------------------------
		
		case ClearAll:
			refresh = doClearAll();
			
			break;
		case ClearEntry:
			refresh = doClearEntry();
			
			break;
		case ClearCalculation:
			refresh = doClearCalculation();
			
			break;
		case Backspace:
			refresh = doBackspace();
	
			break;
		
		};
		
		if ( refresh > 0 ) {
			doFireWork();
		}		
		
	};
	
	private int doBackspace() {
	
		Sys.track("doBackspace");
				
		// An untyped operand cannot be edited character by character, so backspace acts as clear
		// entry.
		if ( mOperation.OperandState == Cal_OperandState.Untouch ) {
			
			doClearEntry();
			
		} else {
			
			// Reached after m+ or m-, which leave a calculated result flagged Touch; the result
			// becomes editable, with its separator state read from Operand1.
			if ( mOperation.State == Cal_State.Calculated ) {
				
				mOperation.State = Cal_State.None;
				
				mOperation.TogglePost = mOperation.Operand1.indexOf(".");
				mOperation.Toggle = mOperation.TogglePost > -1;
			
			};
		
			if ( mOperation.Toggle ) {
				
				// Lowering the minimum first stops the formatter from padding back the removed
				// digit: "1.50" at minimum 2 becomes "1.5" at minimum 1.
				doAdjustFractionDigits(-1);
				
			}
			
			switch (mOperation.Operand) {
			
			case Operand1:
				
				mOperation.Operand1 = mOperation.Operand1.substring(0, mOperation.Operand1.length() - 1 );
				
				try {

					// A leftover that is no number, such as "-" from "-5" or an empty string,
					// resets the operand to zero and untyped.
					Double.parseDouble(mOperation.Operand1);

					
				} catch (Exception e) {
					
					mOperation.Operand1 = "0";
					
					mOperation.OperandState = Cal_OperandState.Untouch;
					
					// Keep the state of toggle
					doResetToggle();
					
				}
				
				if ( mOperation.Operand1.length() == 0 ) {
					
					mOperation.Operand1 = "0";
					
					mOperation.OperandState = Cal_OperandState.Untouch;
					
					// Keep the state of toggle
					doResetToggle();
					
				}
				
				// For "1.5" the cut leaves "1.", which BigDecimal accepts and formats as "1";
				// Toggle stays set, so the next digit reinserts the separator.
				mOperation.Operand1 = CALC_FORMATTER.format( new BigDecimal( mOperation.Operand1 ) );
				
				// The separator is gone once the text is shorter than its index: "12.5" has
				// TogglePost 2, and only after the second backspace leaves "1" is decimal mode
				// dropped.
				if ( mOperation.TogglePost > -1
						&& mOperation.Operand1.length() < mOperation.TogglePost ) {
					
					// Reset the adjustment
					doAdjustFractionDigits(0);
					
					mOperation.TogglePost = -1;
					
					mOperation.Toggle = false;
				}
				
				break;
				
			case Operand2:
				
				mOperation.Operand2 = mOperation.Operand2.substring(0, mOperation.Operand2.length() - 1 );
				
				try {
				
					Double.parseDouble(mOperation.Operand2);
					
				} catch (Exception e) {
					
					// An emptied Operand2 returns to the operator's placeholder and Operated, as
					// if the operator key had just been pressed.
					switch ( mOperation.Operator ) { 
					
					case Add:
					case Sub:
						
						mOperation.Operand2 = "0";
						
						break;
					case Mul:
					case Div:
					case Pow:
						
						mOperation.Operand2 = "1";
						
						break;
					
					}
					
					mOperation.State = Cal_State.Operated;
					
					mOperation.OperandState = Cal_OperandState.Untouch;

					// Keep the state of toggle
					doResetToggle();
				}
				
				if ( mOperation.Operand2.length() == 0 ) {
					
					switch ( mOperation.Operator ) { 
					
					case Add:
					case Sub:
						
						mOperation.Operand2 = "0";
						
						break;
					case Mul:
					case Div:
					case Pow:
						
						mOperation.Operand2 = "1";
						
						break;
					
					}
					
					mOperation.State = Cal_State.Operated;
					
					mOperation.OperandState = Cal_OperandState.Untouch;
					
					// Keep the state of toggle
					doResetToggle();
					
				}
				
				mOperation.Operand2 = CALC_FORMATTER.format( new BigDecimal( mOperation.Operand2 ) );
				
				if ( mOperation.TogglePost > -1
						&& mOperation.Operand2.length() < mOperation.TogglePost ) {
					
					// Reset the adjustment
					doAdjustFractionDigits(0);
					
					mOperation.TogglePost = -1;
					
					mOperation.Toggle = false;
				}
				
				// Each edit of Operand2 restarts the auto-completion timer.
				doDelay();
				
				break;
			
			}				
	
		}		
		
		return 1;
		
	};
	
	
	
	/**
	 * 0 resets all three adjustable formatters to no minimum. A positive x raises CALC_FORMATTER's
	 * minimum by one, up to its maximum of 11; a negative x lowers it by one, down to 0. The
	 * active operand's expression formatter then copies the value.
	 */
	private void doAdjustFractionDigits( int x ) {
		
		Sys.track("doAdjustFractionDigits", x + "");
		
		if ( x == 0 ) {
			
			CALC_FORMATTER.setMinimumFractionDigits(0);
			
			OPRN_1_FORMATTER.setMinimumFractionDigits(0);
			OPRN_2_FORMATTER.setMinimumFractionDigits(0);
			
		} else {
		
			if ( x > 0
					&& CALC_FORMATTER.getMinimumFractionDigits() < CALC_FORMATTER.getMaximumFractionDigits() ) {
				
				CALC_FORMATTER.setMinimumFractionDigits(CALC_FORMATTER.getMinimumFractionDigits() + 1);
				
				switch ( mOperation.Operand ) {  
				
				case Operand1:
					
					OPRN_1_FORMATTER.setMinimumFractionDigits(CALC_FORMATTER.getMinimumFractionDigits());
					
					break;
				case Operand2:
					
					OPRN_2_FORMATTER.setMinimumFractionDigits(CALC_FORMATTER.getMinimumFractionDigits());
					
					break;
				
				}
				
			}		
			
			if ( x < 0
					&& CALC_FORMATTER.getMinimumFractionDigits() > 0 ) {
				
				CALC_FORMATTER.setMinimumFractionDigits(CALC_FORMATTER.getMinimumFractionDigits() - 1);
				
				switch ( mOperation.Operand ) {
				
				case Operand1:
					
					OPRN_1_FORMATTER.setMinimumFractionDigits(CALC_FORMATTER.getMinimumFractionDigits());
					
					break;
				case Operand2:
					
					OPRN_2_FORMATTER.setMinimumFractionDigits(CALC_FORMATTER.getMinimumFractionDigits());
					
					break;
				}
				
			}

		}
		
	};

	// When operand is dirty, keep the toggled character number matched with fraction digits number
	private void doResetToggle(){
		
		Sys.track("doResetToggle");
		
		String test = "";
		
		switch ( mOperation.Operand ) {  
		
		case Operand1:
			
			test = mOperation.Operand1;
			
			break;
		case Operand2:
			
			test = mOperation.Operand2;
			
			break;
		
		}

		mOperation.TogglePost = test.indexOf(".");
		mOperation.Toggle = mOperation.TogglePost > -1;

		if ( mOperation.Toggle ) {
			
			// The minimum equals the number of characters after the separator: "3.140" has
			// TogglePost 1 and length 5, giving 3.
			CALC_FORMATTER.setMinimumFractionDigits( test.length() - 1 - mOperation.TogglePost );
			
			switch ( mOperation.Operand ) {  
			
			case Operand1:
				
				OPRN_1_FORMATTER.setMinimumFractionDigits( CALC_FORMATTER.getMinimumFractionDigits() );
				// Operand2 is not being typed, so its formatter drops any earlier padding.
				OPRN_2_FORMATTER.setMinimumFractionDigits( 0 );
				
				break;
			case Operand2:
				
				OPRN_2_FORMATTER.setMinimumFractionDigits( CALC_FORMATTER.getMinimumFractionDigits() );
				
				break;
			
			}
			
		} else {
			
			// Reset fraction digits
			doAdjustFractionDigits( 0 );
			
		}
		
	};
	
	private void doFireWork(){
		
		 Sys.track("doFireWork");
		
		// Nothing is done without a listener. The instant result is computed first because
		// doCalculateInstance also updates mFreeze, mInstantResult and mOperation.Calculation.
		if ( mCalculatorListener != null ) {
			
			BigDecimal o1 = new BigDecimal( mOperation.Operand1, MATHCONTEXT );
			BigDecimal o2 = new BigDecimal( mOperation.Operand2, MATHCONTEXT );
			
			String primary = doCalculateInstance();
			
			String secondary = "";
			String memory = "";

			String opt = getOperatorString( mOperation.Operator );
			
			// Patterns are chosen per value before formatting, since a shared formatter may still
			// hold the exponent pattern from the previous refresh.
			switchPattern( MEMO_FORMATTER, mOperation.Memory.getMemory(), false );
			switchPattern( OPRN_1_FORMATTER, o1, true );
			switchPattern( OPRN_2_FORMATTER, o2, true );
			
			switch ( mOperation.Memory.getMemoryState() ) {
			
			case Memorizing:
				memory = "M " + MEMO_FORMATTER.format( mOperation.Memory.getMemory() );
				break;
			
			};
		
			// Expression line: empty for an untyped first operand, "a op" while the second is
			// untyped, "a" for a typed first operand and "a op b" for a typed second one.
			switch ( mOperation.OperandState ) {
			
			case Untouch:
				
				switch ( mOperation.Operand ) {
				
				case Operand1:
					
					secondary = "";
					
					break;
				case Operand2:
					
					secondary = OPRN_1_FORMATTER.format( o1 ) + " " + opt;	
					
					break;
				
				}
				
				break;
			case Touch:
				
				// Lastest operations
				switch ( mOperation.Operand ) {
				
				case Operand1:
					
					secondary = OPRN_1_FORMATTER.format( o1 );
					
					break;
				case Operand2:
					
					secondary = OPRN_1_FORMATTER.format( o1 ) + " " + opt + " " + OPRN_2_FORMATTER.format( o2 );
					
					break;
				
				}
		
				break;
			
			}

			// Fire work the values				
	
			
			mCalculatorListener.onRefresh( primary, secondary, memory, mOperation.Calculations );		
			
		}
		
	};
	
	
	
	// ------------------------------------------------------------------------------------
	// DATA PROCESSING
	// ------------------------------------------------------------------------------------
	
	private String getDataPath() {
		
		// Both loading and storing use this file in the working directory.
		return mWorkingDir.getAbsolutePath() + "/data";
		
	};
	
	private int doClearAll() {
		
		Sys.track("doClearAll");
		
		// If operation is already reset, there is no point to continue, such that empty status is still empty.
		if ( mOperation.getIfIsReset() == false ) {
			
			// The last operations
			if ( mOperation.Operand == Cal_Operand.Operand2
					&& mOperation.OperandState == Cal_OperandState.Touch ) {
			
				// A typed second operand means a full expression is shown. It is recorded from the
				// Calculation left by the latest doCalculateInstance or doCalculate, which is
				// null, and skipped, after division by zero or overflow.
				doAddCalculation( mOperation.Calculation );
				
			}
			
			mOperation.reset();
			
			// Keep the state of toggle
			doResetToggle();
			
			// Always requests a refresh, whichever resetEntry branch ran.
			return 1;
				
		} else {
			
			return 0;
			
		}
		
	};
	
	private int doClearEntry() {
		
		Sys.track("doClearEntry");
		
		mOperation.resetEntry();
		
		// Keep the state of toggle when demarcated.
		doResetToggle();
		
		return 1;
		
	};
	
	private int doInputNumeric( String numeric ) {
		
		Sys.track("doInputNumeric", numeric);
		
		// Reformatting after the append drops leading zeros: "0" plus "5" gives "5".
		int numericLength = numeric.length();
			
		switch( mOperation.Operand ) {
	
		case Operand1:
	
			// Starting over
			if ( mOperation.State == Cal_State.Calculated ) {
				
				mOperation.Operand1 = "0";
				
				doResetToggle();
				
			}
			
			// Has just met decimal point...
			if ( mOperation.Toggle
					&& mOperation.Operand1.indexOf(".") == -1 ) { 
				
				mOperation.Operand1 += ".";
				
			}
			
			// Rejects input that would exceed MAX_PRECISION, unless the operand is zero:
			// "123456789012" plus "3" counts 13 and is refused without a refresh.
			if ( mOperation.getPrecisionOfActiveOperand() + numericLength > MAX_PRECISION
					&& Double.parseDouble(mOperation.Operand1) != 0 ) {
				return 0;
				
			}
	
			// Raising the minimum before formatting keeps a typed zero: "1." plus "0" becomes
			// "1.0" instead of "1".
			if ( mOperation.Toggle ) {
				
				doAdjustFractionDigits(1);
				
			}
			
			mOperation.Operand1 += numeric;
			
			mOperation.Operand1 = CALC_FORMATTER.format( new BigDecimal( mOperation.Operand1 ) );
			
			break;
		
		case Operand2:
	
			// After keeping idle over a past period, clear all and re-enter the input
			if ( mOperation.AutoCompletion
					&& mOperation.OperandState == Cal_OperandState.Touch
					&& mOperation.Timestamp != 0 
					&& ( System.currentTimeMillis() - mOperation.Timestamp ) >= mDelay
				) {
				
				doClearAll();

				setInput( numeric );
				
				return 0;
				
			}
				
			// Start over
			if ( mOperation.State == Cal_State.Operated ) {
				
				mOperation.Operand2 = "0";
				
				doResetToggle();
				
			}
			
			if ( mOperation.Toggle
					&& mOperation.Operand2.indexOf(".") == -1 ) {
				
				mOperation.Operand2 += ".";				
				
			}
			
			// Rejected input still restarts the timer.
			if ( mOperation.getPrecisionOfActiveOperand() + numericLength > MAX_PRECISION 
					&& Double.parseDouble(mOperation.Operand2) != 0 ) {
				
				// Delay and take action;
				doDelay();
				
				return 0;
				
			}
	
			if ( mOperation.Toggle ) {
				
				doAdjustFractionDigits(1);
				
			}
			
			mOperation.Operand2 += numeric;
			
			mOperation.Operand2 = CALC_FORMATTER.format( new BigDecimal( mOperation.Operand2 ) );
			
			// Trigger delay and take action when time was up;
			doDelay();
			
			break;
			
		};
		
	
		mOperation.State = Cal_State.None;
		mOperation.OperandState = Cal_OperandState.Touch;
	
		return 1;
		
	};
	
	
	private int doInputDecimalSeparator() {
		
		Sys.track("doInputDecimalSeparator");
		
		// Unlike digit input, nothing is re-entered after the idle clear; the separator then
		// starts a new first operand.
		if ( mOperation.AutoCompletion
				&& mOperation.Operand == Cal_Operand.Operand2
				&& mOperation.OperandState == Cal_OperandState.Touch
				&& mOperation.Timestamp != 0 
				&& ( System.currentTimeMillis() - mOperation.Timestamp )  >= mDelay ) {
			
			doClearAll();
		
		}
		
		// Only Toggle and TogglePost change here; doInputNumeric appends the "." with the next
		// digit. TogglePost is the index the separator will take, e.g. 2 for "12", or the one it
		// already has.
		mOperation.Toggle = true;
		
		switch ( mOperation.Operand ) {
		
		case Operand1:			
			
			// A calculated result is replaced by "0", so the separator begins "0." instead of
			// extending the result.
			if ( mOperation.State == Cal_State.Calculated ) {
				
				mOperation.Operand1 = "0";
	
				doAdjustFractionDigits(0);
				
			}
		
			mOperation.TogglePost = mOperation.Operand1.indexOf(".") > -1 ? mOperation.Operand1.indexOf(".") : mOperation.Operand1.length();
			
			break;
		case Operand2:
			
			if ( mOperation.State == Cal_State.Operated ) {
				mOperation.Operand2 = "0";
					
				doAdjustFractionDigits(0);
			}
			
			mOperation.TogglePost = mOperation.Operand2.indexOf(".") > -1 ? mOperation.Operand2.indexOf(".") : mOperation.Operand2.length();
			
			// Trigger
			doDelay();
			
			break;
		
		}	
		
		mOperation.State = Cal_State.None;
		mOperation.OperandState = Cal_OperandState.Touch;
		
		return 1;
	
	};
	
	private int doInputOperator( String operator ) {
		
		Sys.track("doInputOperator", operator);
		
		Cal_Operator opt = Cal_OperatorMapping.get(operator);
		
		if ( Cal_OperatorMapping.containsKey(operator) == false ) {
			
			Sys.track("doInputOperator", "Invalid operator");
			return 0;
		}
		
		// Just entering operations is supposed not to trigger time completion.
		if ( mOperation.Operator == opt
				&& mOperation.State == Cal_State.Operated ) {
			
			Sys.track("doInputOperator", "Same operator");
			return 0;
			
		}
				
		// Any decimal typing mode ends with an operator key.
		doAdjustFractionDigits(0);
		
		mOperation.Toggle = false;
		mOperation.TogglePost = -1; // -1 as nothing
		
		switch ( opt ) { 
				
		case Eql:
			
			doCalculate();
			
			break;
		case Per:
			
			doPercentage();
			
			break;
		
		case MC:
		case MA:
		case MS:
		case MR:
			
			doMemory( opt );
			
			break;
			
		case Add:			
		case Sub:		
		case Mul:		
		case Div:
		case Pow:
			
			// The operator key was pressed last, so the new one replaces it, and Operand2 gets the
			// matching placeholder.
			if ( mOperation.State == Cal_State.Operated ) {
			
				mOperation.Operator = opt;
				
				switch ( mOperation.Operator ) {
				
				case Add:
				case Sub:
					
					mOperation.Operand2 = "0";
					
					break;
				case Mul:
				case Div:
				case Pow:
					mOperation.Operand2 = "1";
					
					break;
				
				}
				
				mOperation.State = Cal_State.Operated;
				
			} else {
			
				// Put operator in the first place
				if ( mOperation.Operator == Cal_Operator.None ) {
					
					mOperation.Operand = Cal_Operand.Operand2;
					mOperation.Operator = opt;
					
					// Placeholders make the instant result equal the first operand until the
					// second is typed: 5 + 0 and 5 × 1 both show 5.
					switch ( mOperation.Operator ) {
					
					case Add:
					case Sub:
						
						mOperation.Operand2 = "0";
						
						break;
					case Mul:
					case Div:
					case Pow:
						mOperation.Operand2 = "1";
						
						break;
					
					}
					
					mOperation.State = Cal_State.Operated;
					
					mOperation.OperandState = Cal_OperandState.Untouch;
					
					
				} else {
					
					// Perform calculation when opertor was actively at place
					doCalculate();
					
					// Then operator is standby
					mOperation.Operand = Cal_Operand.Operand2;
					// Chaining: for "2 + 3 ×" the sum 5 becomes Operand1 and Operand2 starts at 1.
					mOperation.Operator = opt;
					
					switch ( mOperation.Operator ) {
					
					case Add:
					case Sub:
						
						mOperation.Operand2 = "0";
						
						break;
					case Mul:
					case Div:
					case Pow:
						mOperation.Operand2 = "1";
						
						break;
					
					}
					
					mOperation.State = Cal_State.Operated;
					
					mOperation.OperandState = Cal_OperandState.Untouch;
					
					// Keep the state of toggle
					doResetToggle();
					
				}
	
			}
			
			break;
			
		}	
		
		return 1;
	}
	
	/**
	 * Negates the active operand without changing its Touch state; zero stays "0" because
	 * BigDecimal has no negative zero.
	 */
	private int doSignedUnsigned() {
	
		Sys.track("doSignedUnsigned");

		switch ( mOperation.Operand ) {
	
		case Operand1:
	
			BigDecimal o = new BigDecimal(mOperation.Operand1, MATHCONTEXT);
			mOperation.Operand1 = CALC_FORMATTER.format( o.negate( MATHCONTEXT ) );
			
			break;
		case Operand2:			
		
			BigDecimal p = new BigDecimal(mOperation.Operand2, MATHCONTEXT);
			mOperation.Operand2 = CALC_FORMATTER.format( p.negate( MATHCONTEXT ) );
			
			break;
		
		}
		
		return 1;
		
	}
	
	private void doMemory( Cal_Operator memoryOperator ) {
		
		Sys.track("doMemory");
		
		switch (memoryOperator) {
	
		case MC:
			mOperation.Memory.reset();
			break;
		case MA:
			// m+ and m- first complete the pending expression, recording it in history and leaving
			// the result in Operand1. The unrounded result then goes to memory, and Touch lets
			// backspace edit the result.
			mOperation.Memory.add(doCalculate());
			mOperation.OperandState = Cal_OperandState.Touch;
			break;
		case MS:
			mOperation.Memory.sub(doCalculate());
			mOperation.OperandState = Cal_OperandState.Touch;
			break;
		case MR:
			// Recall is ignored while memory is empty; otherwise the value, rounded to 11 fraction
			// digits, replaces the active operand.
			if ( mOperation.Memory.getMemoryState() == Cal_Memory.MemoryState.Memorizing ) {
				switch ( mOperation.Operand ) {
				
				case Operand1:
					mOperation.Operand1 = CALC_FORMATTER.format(mOperation.Memory.getMemory());
					break;
				case Operand2:
					mOperation.Operand2 = CALC_FORMATTER.format(mOperation.Memory.getMemory());
					break;
				}
		
				mOperation.OperandState = Cal_OperandState.Touch;
				
				// Keep the state of toggle
				doResetToggle();
	
			}
	
			break;
		default:
			break;
	
		}
		
	}
	
	private void doPercentage() {
		
		Sys.track("doPercentage");
		
		BigDecimal o1 = new BigDecimal( mOperation.Operand1, MATHCONTEXT );
		BigDecimal o2 = new BigDecimal( mOperation.Operand2, MATHCONTEXT );
		
		switch ( mOperation.Operand ) {
	
		case Operand1:
			mOperation.Operand1 = CALC_FORMATTER.format( o1.divide( HUNDRED, MATHCONTEXT ) );
			mOperation.OperandState = Cal_OperandState.Touch;
			break;
		case Operand2:
			switch( mOperation.Operator ) {
			
			// For Add and Sub the percentage is taken of the first operand: in 200 + 10 %,
			// Operand2 becomes 20, so the result reads 220.
			case Add:
			case Sub:
				// Percentage of the first operand
				o2 = o2.divide( HUNDRED, MATHCONTEXT );
				o2 = o2.multiply( o1, MATHCONTEXT );
				
				break;
			// For Mul and Div the operand is only scaled, so 200 × 10 % multiplies by 0.1; with
			// Pow, Operand2 keeps its value.
			case Mul:
			case Div:
				o2 = o2.divide( HUNDRED, MATHCONTEXT );
				
				break;
			
			}
			
			mOperation.Operand2 = CALC_FORMATTER.format( o2 );
			mOperation.OperandState = Cal_OperandState.Touch;
			break;
				
		}
		
		// Keep the state of toggle
		doResetToggle();
		
	}
	
	private BigDecimal doCalculate() {
		
		Sys.track("doCalculate");
		
		mOperation.Calculation = null;
		
		BigDecimal o1 = new BigDecimal( mOperation.Operand1, MATHCONTEXT );
		BigDecimal o2 = new BigDecimal( mOperation.Operand2, MATHCONTEXT );
		
		// With no operator the result is the first operand itself, so = alone changes nothing and
		// records nothing.
		BigDecimal r = o1.add( ZERO, MATHCONTEXT );
		
		// On division by zero this provisional record, with o1 as its result, stays in Calculation
		// but never reaches history.
		mOperation.Calculation = new Cal_Calculation( o1, o2, mOperation.Operator, r );
		
		switch ( mOperation.Operator ) {

			case Add:
				r = o1.add( o2, MATHCONTEXT );
				break;
			case Sub:
				r = o1.subtract( o2, MATHCONTEXT );
				break;
			case Mul:
				r = o1.multiply( o2, MATHCONTEXT );
				break;
			case Div:			
				// Clearing the operator leaves o1 as the result and skips recording below.
				if ( o2.compareTo( ZERO ) == 0 ) {
					mOperation.Operator = Cal_Operator.None;
					break;
				}
				r = o1.divide( o2, MATHCONTEXT );
				break;
			case Pow:
				
				try {
					
					// The exponent is split into whole and fractional parts: 4 ^ 2.5 gives 4^2 =
					// 16 from BigDecimal.pow and 4^0.5 = 2 from Math.pow, so 32. A negative base
					// with a fractional exponent yields NaN, which BigDecimal.valueOf rejects;
					// that failure, like an oversized whole part, ends in 0.
					BigDecimal remainderPart = o2.remainder(ONE, MATHCONTEXT);
					BigDecimal intPart = o2.subtract(remainderPart, MATHCONTEXT);
					
					BigDecimal remainderPow = BigDecimal.valueOf( Math.pow(o1.doubleValue(), remainderPart.doubleValue()) );
					BigDecimal intPow = o1.pow(intPart.intValueExact(), MATHCONTEXT);
		
					r = intPow.multiply( remainderPow, MATHCONTEXT );
					
				} catch ( Exception e ) {
					r = ZERO;
				}
				
				break;
			}		
			
			if ( mOperation.Operator != Cal_Operator.None ) {
				
				// It's legal, store the calculations
				mOperation.Calculation = new Cal_Calculation( o1, o2, mOperation.Operator, r );
				
				doAddCalculation( mOperation.Calculation );
				
			}
			
			mOperation.Operand = Cal_Operand.Operand1;
			
			mOperation.Operator = Cal_Operator.None;
			
			mOperation.State = Cal_State.Calculated;
			mOperation.OperandState = Cal_OperandState.Untouch;
			
			// The stored text is rounded to 11 fraction digits, while the returned r keeps full
			// MATHCONTEXT precision.
			mOperation.Operand1 = CALC_FORMATTER.format( r );
			
			mOperation.Operand2 = "0";
			
			// Keep the state of toggle
			doResetToggle();
			
			return r;
		
	};
	
	private String doCalculateInstance() {
		
		Sys.track("doCalculateInstance");
		
		// Same arithmetic as doCalculate, but operands, operator and history are left unchanged.
		BigDecimal o1 = new BigDecimal( mOperation.Operand1, MATHCONTEXT );
		BigDecimal o2 = new BigDecimal( mOperation.Operand2, MATHCONTEXT );
		
		BigDecimal r = o1.add( ZERO, MATHCONTEXT );
		
		mOperation.Calculation = null;
		
		switch ( mOperation.Operator ) {
	
		case Add:
			r = o1.add( o2, MATHCONTEXT );
			break;
		case Sub:
			r = o1.subtract( o2, MATHCONTEXT );
			break;
		case Mul:
			r = o1.multiply( o2, MATHCONTEXT );
			break;
		case Div:			
			// Shows a message and reports zero without setting the freeze, so the second operand
			// stays editable.
			if ( o2.compareTo( ZERO ) == 0 ) {
				mInstantResult = ZERO;
				return "Division by zero";
			}
			r = o1.divide( o2, MATHCONTEXT );
			break;
		case Pow:
			
			try {
				
				BigDecimal remainderPart = o2.remainder(ONE, MATHCONTEXT);
				BigDecimal intPart = o2.subtract(remainderPart, MATHCONTEXT);
				
				BigDecimal remainderPow = BigDecimal.valueOf( Math.pow(o1.doubleValue(), remainderPart.doubleValue()) );
				BigDecimal intPow = o1.pow(intPart.intValueExact(), MATHCONTEXT);
	
				r = intPow.multiply( remainderPow, MATHCONTEXT );
				
			} catch ( Exception e ) {
				r = ZERO;
			}
			
			break;
			
		}		
		
		// A result beyond the double range freezes the keypad; Calculation stays null, so
		// doClearAll records nothing.
		if ( r.compareTo( DOUBLE_MAX_VALUE ) > 0) {
			
			mFreeze = true;
			mInstantResult = ZERO;
			
			return "Number is too big";
			
		} else {
		
			if ( r.compareTo( DOUBLE_MIN_VALUE ) < 0 ) {
				
				mFreeze = true;
				mInstantResult = ZERO;
				
				return "Number is too small";
				
			} else {
			
				// It's legal, store the calculations
				mOperation.Calculation = new Cal_Calculation( o1, o2, mOperation.Operator, r );			
				mFreeze = false;
				mInstantResult = r;	
				
				return switchPattern( DISP_FORMATTER, r, true ).format(r);
				
			}
			
		}			
	
		
	};
	
	
	private void doDelay() {

		// The handlers compare this stamp with mDelay on the next keystroke; only an active
		// Operand2 arms it.
		if ( mOperation.AutoCompletion ) {
	
			// All set for completion
			if ( mOperation.Operand == Cal_Operand.Operand2 ) {
				
				mOperation.Timestamp = System.currentTimeMillis();
				mCalculatorListener.onCalculated( mDelay );
				
			}
			
		} else {
			
			// Clearing the stamp stops a stale stamp from triggering a clear later.
			mOperation.resetTimestamp();
			
		}

	};
	
	
	private void doAddCalculation( Cal_Calculation calculation ) {
	
		Sys.track("doAddCalculation");
		
		// Newest first: with 100 entries held, the oldest one at the end is dropped before the new
		// one is inserted at index 0.
		if ( calculation != null ) {
			
			if ( mOperation.Calculations.size() >= MAX_CALCULATION_STORE ) {
	
				mOperation.Calculations.remove( mOperation.Calculations.size() - 1 );
				
			}
	
	    	mOperation.Calculations.add( 0, calculation );
			
		}		
		
	}
	
	private int doClearCalculation() {
		
		Sys.track("doClearCalculation");
		
		// Only history is emptied; operands and memory stay.
		mOperation.Calculations.clear();
		
		return 1;
	}
	
	private void doLoadOperation() {
	
		Sys.track("doLoadOperation");
		
	    // LOAD DATASTORE
		try ( FileInputStream fis = new FileInputStream( getDataPath() );
		      ObjectInputStream ois = new ObjectInputStream( fis ) ) {
			
		    // Any failure, such as a missing file or a stream the class cannot read, falls back to
		    // a fresh operation.
		    mOperation  = (Cal_Operation) ois.readObject();
		    
		}
		
		catch( Exception e ) {	
			
		    mOperation = new Cal_Operation();
		    
		}
		
		// Reaches the previously set listener, if any, because setCalculatorListener assigns the
		// new one afterwards.
		doFireWork();
		
	};
	
	private void doStoreOperation() {
	
		Sys.track("doStoreOperation");
		
			    	// STORE DATASTORE
				try ( FileOutputStream fos = new FileOutputStream( getDataPath() );
				      ObjectOutputStream oos = new ObjectOutputStream( fos ) ) {
					
					// Writes memory and history along with the operands, replacing any earlier
					// file; exceptions are caught and dropped, so a caller gets no sign of a
					// failed write.
					oos.writeObject( mOperation );
			
				} catch ( Exception e ) {
					
				};
		
	};

};
