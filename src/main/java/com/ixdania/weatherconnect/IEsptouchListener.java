package com.ixdania.weatherconnect;

/**
 * Notified whenever a new result is added to the EsptouchTask.
 */
public interface IEsptouchListener
{
    /**
     * Receives each result as it is added; registered through IEsptouchTask.setEsptouchListener.
     */
    void onEsptouchResultAdded(final IEsptouchResult result);
}
