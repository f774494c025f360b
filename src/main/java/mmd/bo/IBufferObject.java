/*
 * Operations for binding a model's vertex, normal and UV buffers, unbinding them, deleting them
 * and toggling their enabled state.
 */
package mmd.bo;

public interface IBufferObject {

	public abstract void bindVertex();

	public abstract void bindNormal();

	public abstract void bindUV();

	public abstract void bindVertex(int vertexId);

	public abstract void bindNormal(int normalId);

	public abstract void bindUV(int uvId);

	public abstract void unbind();

	public abstract void delete();

	public void enable();

	public void disable();

}
