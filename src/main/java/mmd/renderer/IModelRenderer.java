/*
 * Drawing passes for one model: body, edges, shadow map and a shadow at a floor height.
 */
package mmd.renderer;

public interface IModelRenderer {

	public void drawModel();
	public void drawModelEdge();
	public void drawShadowMap();
	public void drawShadow(float shadowFloorHeight);
	
}
