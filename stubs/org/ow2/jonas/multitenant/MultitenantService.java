package org.ow2.jonas.multitenant;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;

/**
 * Stand-in for the host's multitenant service: tags deployables with a tenant id.
 */
public interface MultitenantService
{

    String getDefaultTenantID();

    void addTenantIdDeployableInfo(IDeployable<?> deployable, String tenantId);
}
