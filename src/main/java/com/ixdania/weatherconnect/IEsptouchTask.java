package com.ixdania.weatherconnect;

import java.util.List;

/**
 * One configuration run; results come back from the execute methods and, one at a time, through
 * the listener.
 */
public interface IEsptouchTask
{
    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Interrupt the Esptouch Task.
     */
    void interrupt();

    /**
     * Execute the Esptouch Task and return the result.
     */
    IEsptouchResult executeForResult() throws RuntimeException;

    /**
     * whether the task is cancelled
     */
    boolean isCancelled();

    /**
     * Execute the Esptouch Task and return the result list.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException;
}
