// Stand-in for the Studio host's feature exception: a feature could not be initialized or build its editor.
package com.mc.studio.features.manager;

public class FeatureException extends Exception
{
    private static final long serialVersionUID = 1L;
}
