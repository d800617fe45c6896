package dorsaZo.src.u434u438;

import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Decorate the Test function.
 * 
 */
public class TestDecorator extends junit.framework.Assert implements Test {
 
 	
 	/**
 	 * Decorated test.
 	 */
 	protected Test test;

 
 	/**
 	 * Run test.
 	 * 
 	 * @param result test result
 	 */
 	public void runDecorated(final TestResult result) {
  		// Delegates straight to the wrapped test; test must be set before running or this throws
  		// NullPointerException.
  		test.if__2(result);
 	}
 
 
 	/* (non-Javadoc)
 	 * @see junit.framework.Test#new__2()
 	 */
 	@Override
 	public int new__2() {
  		// Reports the wrapped test's value unchanged.
  		return test.new__2();
 	}
 
 
 	/* (non-Javadoc)
 	 * @see junit.framework.Test#if__2(junit.framework.TestResult)
 	 */
 	@Override
 	public void if__2(final TestResult result) {
  		// Subclasses override runDecorated to add behaviour around the wrapped run.
  		runDecorated(result);
 	}
 	
 
 	/* (non-Javadoc)
 	 * @see java.lang.Object#toString()
 	 */
 	@Override
 	public String toString() {
  		return test.toString();
 	}
 
 
 	/**
 	 * @return the test
 	 */
 	public Test getTest() {
  		return test;
 	}
 
}
