package org.ow2.jonas.properties;

/**
 * Stand-in for the host's server properties: where the server keeps its work files.
 */
public interface ServerProperties
{

    String getWorkDirectory();
}
