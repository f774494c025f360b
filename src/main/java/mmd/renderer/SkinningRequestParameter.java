/*
 * Carries the per-call flag that tells updateSkinning whether to run IK; the no-argument
 * constructor leaves it off.
 */
package mmd.renderer;

public class SkinningRequestParameter {
	public boolean needUpdateIK;

	public SkinningRequestParameter() {
		this(false);
	}

	public SkinningRequestParameter(boolean needUpdateIK) {
		this.needUpdateIK = needUpdateIK;
	}
}
