package com.syvilin.structureclient.service.statemachine;

/***
 * Service that scaffolds a state machine.
 */
public interface ScaffoldStateMachineService {

    /*****
     * @param code the code name being used
     * @return the result of the scaffolding
     */
    public ScaffoldStateMachineResult scaffold(String code) throws Exception ;

}
