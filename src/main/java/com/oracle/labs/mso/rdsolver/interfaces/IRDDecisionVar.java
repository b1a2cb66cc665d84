/*
 * Declares a discrete decision variable whose value is picked by an index into a domain of
 * RDNumber values. It also carries an initial value, image arrays read by domain index, status
 * flags, attached RDConstraint objects and a list of variables in its local neighbourhood. Callers
 * move the variable by setting its domain index and read the value or image at that index.
 * getAllowedDomainIx narrows that choice using the whole DecisionVector.
 */
package com.oracle.labs.mso.rdsolver.interfaces;

import com.oracle.labs.mso.rdsolver.common.DecVarFeature;
import com.oracle.labs.mso.rdsolver.common.RDNumber;
import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

public interface IRDDecisionVar
  {

    public IRDDecisionVar clone();
    
    public DecVarFeature getVarFeatures();
    
    public void updateVar(IRDDecisionVar val);
    
    public void setInitValue(RDNumber value);
    
    public int getDomainIndexAtValue(RDNumber value);
    
    public RDNumber getInitValue();
    
    public int getInitIx();
    
    public void setDomainIndex(int domainIx);
        
    public int getDomainIndex();
        
    public RDNumber getDomainValue();
    
    public int getDomainLength();
        
    public RDNumber getDomainValueAtIndex(int domainIx);
    
    public RDNumber getImageValueAtDomainIndex(int domainIx, int num);
    
    //overloaded function 1
    public RDNumber getImageValue(int num);
        
    //overloaded function 2
    public RDNumber getImageValue();
    
    /**
     * Three separate flag pairs follow: do-not-change, ignore and var-considered. ChangeSolution
     * sets and reads same-named per-index var-considered and do-not-change flags through
     * DecisionVector.
     */
    public void setDoNotChangeFlag(boolean setDoNotChangeFlag);

    public void clearDoNotChangeFlag();
    
    public boolean getDoNotChangeFlag();          
            
    public void setIgnoreFlag();
    
    public void clearIgnoreFlag();
    
    public boolean getIgnoreFlag();

    public void setVarConsideredFlag();
    
    public void clearVarConsideredFlag();
    
    public boolean getVarConsideredFlag();
    
    public void setConstraints(RDConstraint[] constraint);    
    
    public void addConstraint(RDConstraint constraint);     
    
    public void addConstraints(RDConstraint[] constraints);
    
    public boolean hasConstraints();
       
    public int[] getAllowedDomainIx(DecisionVector decVarVector, int varIx, int[] mustInclude, int cntMustInclude);   
    
    public int[] getVarsInLocalNeigh();
    
    public void setVarsInLocalNeigh(int[] varInLocalNeigh);
    
    public void addImage(RDNumber[] imagePoints);
    
    public void replaceImage(int idx, RDNumber[] imagePoints);
    
    public int getNumImages();       
 
    
  }
