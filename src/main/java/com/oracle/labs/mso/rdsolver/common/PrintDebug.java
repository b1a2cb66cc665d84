/*
 * Reports solver progress at three levels: restarts and improvements of the top-level search,
 * local search results, and perturbation steps, each switched on by its own flag. When a level is
 * on, a message goes to standard output if debugToScreen is set, and to the logger at debug level
 * otherwise. Every message reads objective values through getObjVal().getValue() of the
 * DecisionVector arguments.
 */
package com.oracle.labs.mso.rdsolver.common;

import com.oracle.labs.mso.rdsolver.interfaces.IRDPrintDebug;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

import org.slf4j.Logger;

/** 
 * 
 * Prints debug info.
 *  
 */

public class PrintDebug implements IRDPrintDebug {
	
	// Logging parameters
	private boolean debugPermute;
	/**
	 * Gates printDebugLocalImproved and printDebugLocalFinal.
	 */
	private boolean debugLocal;
	/**
	 * Gates printDebugRDImproved and printDebugRestart.
	 */
	private boolean debugRDLevel;
	/**
	 * Chooses standard output over the logger; it is false after construction.
	 */
	private boolean debugToScreen;
	
	// Shared logger, set by the constructor
	private static Logger LOGGER;
	
    /**
     * The logger is static, so each new instance replaces it for every existing instance too. The
     * first two flags arrive as local, then permute, the reverse of the field order.
     */
    public PrintDebug(boolean debugLocal, boolean debugPermute, boolean debugRD, Logger logger) {
    	
    	this.debugPermute = debugPermute;
    	this.debugLocal = debugLocal;
    	debugRDLevel = debugRD;
    	debugToScreen = false;
    	LOGGER = logger;
    }
	
	@Override
	public void setDebugToScreen(boolean b) {
		debugToScreen = b;
		
	}
	
	@Override
	public boolean getDebugToScreen() {
		return debugToScreen;
	}
	
	// --- Top-level debugging
	
	@Override
	public void printDebugRDImproved(int nPerturbLocalLoops, int timeSec, DecisionVector currentBest, DecisionVector overallBest) {
	
		// Without braces the else pairs with the inner if, so when debugRDLevel is false nothing
		// is printed either way.
		if (debugRDLevel)
			if (debugToScreen) {
				PrintDebug.println("Improved solution of value "
						+ currentBest.getObjVal().getValue()
						+ " found at perturb/local loop "
						+ nPerturbLocalLoops + ". Current runtime: " + timeSec
						+ " [s]");			
			}
			else {

				// The arguments are passed as an Object array, which fills the three placeholders
				// in order.
				LOGGER.debug("Improved solution of value  {} found at perturb/local loop {}. Runtime {} [s]",
						new Object[] { currentBest.getObjVal().getValue(), nPerturbLocalLoops, timeSec });
			}
			
	}

	@Override
	public void printDebugRestart(int nPerturbLocalLoops, int timeSec, DecisionVector newInitPt, DecisionVector overallBest) {
		
		if (debugRDLevel)
			if (debugToScreen) {
			
				PrintDebug.println("\nNo improved solution found in "
						+ nPerturbLocalLoops
						+ " last perturb/local loops. Restarting from a new point.\n"
						+ "New initial objVal: "
						+ newInitPt.getObjVal().getValue());
			}
			else {
				// The objective value is computed before the call even when debug logging is
				// disabled in the logger.
				LOGGER.debug(
						"\nNo improved solution found in {} last perturb/local loops. Restarting from a new point.\nNew initial objVal: {}",
						nPerturbLocalLoops,
								newInitPt.getObjVal().getValue());
			}

	}

	// --- Local search debugging

	@Override
	public void printDebugLocalImproved(int decompositionNum, DecisionVector improvedLocal, DecisionVector inputLocal) {
		
		if (debugLocal)
			if (debugToScreen) {
				PrintDebug.println("Local solution of value "
						+ improvedLocal.getObjVal().getValue()
						+ " found at decomposition " + decompositionNum);			
			}
			else {

				LOGGER.debug("Improved solution of value  {} found at perturb/local loop {}.",
						improvedLocal.getObjVal().getValue(), decompositionNum);
			}
			
	}



	@Override
	public void printDebugLocalFinal(int nDecomposition, DecisionVector localOptimumSolution,
			DecisionVector inputSolution) {
		
		// Prints three lines: the start value, the local optimum value and the decomposition
		// count.
		if (debugLocal)
			if (debugToScreen) {
				PrintDebug.println("\nOptimization started with a solution of value: "
						+ inputSolution.getObjVal().getValue());
				PrintDebug.println("Found local optimum of value: "
						+ localOptimumSolution.getObjVal().getValue());
				PrintDebug.println("Number of decompositions: "
						+ nDecomposition);
			}
			else {

				LOGGER.debug("\nOptimization started with a solution of value: {}.",
						inputSolution.getObjVal().getValue());
				LOGGER.debug("Found local optimum of value:  {}.", localOptimumSolution.getObjVal().getValue());
				LOGGER.debug("Number of decompositions: {}.", nDecomposition);
			}
		
	}

	// --- Perturb debugging methods
	
	@Override
	public void printDebugPerturb(DecisionVector candidateSolution,
			DecisionVector inputSolution) {
		
		// Perturbation output is controlled by debugPermute, which is set from the constructor's
		// second argument.
		if (debugPermute) {
			if (debugToScreen) {
				PrintDebug.println("Starting at solution with objective val: "
						+ inputSolution.getObjVal().getValue());
				PrintDebug.println("Found a new candidate solution with objective val: "
						+ candidateSolution.getObjVal().getValue());
			} else {

				LOGGER.debug("Starting at solution with objective val: {}.",
						inputSolution.getObjVal().getValue());
				LOGGER.debug("Found a new candidate solution with objective val: {}.",
						candidateSolution.getObjVal().getValue());
			}
		} // if debug
		
	}

	/**
	 * Screen output bypasses the logger entirely.
	 */
	private static void println(String x) {
		System.out.println(x);
	}

	

}
