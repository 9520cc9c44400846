package com.syvilin.structureclient.service.statemachine;

/***
 * Service that reverses the scaffolding of a state machine.
 */
public interface ReverseScaffoldStateMachineService {

    /*****
     * @param name the name being used
     * @return the result of the unscaffolding
     */
    public ScaffoldStateMachineResult unscaffold(String name);

}
