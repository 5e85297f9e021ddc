// Stand-in for i2's Frog look and feel (tools/i2FrogPlaf.jar on the PnP server), which can't be had:
// Swing's Metal look and feel under the name that PrePolicyAgent sets.
package com.i2.plaf.frog;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class i2LookAndFeel extends MetalLookAndFeel {
}
