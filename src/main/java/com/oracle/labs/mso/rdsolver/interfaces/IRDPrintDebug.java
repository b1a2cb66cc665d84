/*
 * Declares debug reporting hooks for events of a run: an improvement or restart within a trial, a
 * local-search improvement and final result, and a perturbation, each given the solutions
 * involved. A flag selects output to the screen.
 */
package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

public interface IRDPrintDebug 
{
    public void printDebugRDImproved(int iteration, int trial, DecisionVector currentSol, DecisionVector BestSoFar); 

    public void printDebugRestart(int iteration, int trial, DecisionVector currentSol, DecisionVector BestSoFar);

    public void printDebugLocalImproved(int iteration, DecisionVector currentSol, DecisionVector inputSol);

    public void printDebugLocalFinal(int iteration, DecisionVector currentSol, DecisionVector inputSol);
    
    public void printDebugPerturb(DecisionVector currentSol, DecisionVector perturbedSol);
    
   public boolean getDebugToScreen();
    
   public void setDebugToScreen(boolean debugToScreen);

}
