/*
 * Model name and comment, each with a separate English field.
 */
package mmd.struct.pmx;

public class PMXModelInfo {
	public String modelName;
	public String modelNameEn;
	public String comment;
	public String commentEn;
}
