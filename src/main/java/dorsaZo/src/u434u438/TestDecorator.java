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
  		test.run(result);
 	}
 
 
 	/* (non-Javadoc)
 	 * @see junit.framework.Test#countTestCases()
 	 */
 	@Override
 	public int countTestCases() {
  		// Reports the wrapped test's value unchanged.
  		return test.countTestCases();
 	}
 
 
 	/* (non-Javadoc)
 	 * @see junit.framework.Test#run(junit.framework.TestResult)
 	 */
 	@Override
 	public void run(final TestResult result) {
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
