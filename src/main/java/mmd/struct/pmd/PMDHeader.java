/*
 * File header fields: magic, version, model name and comment.
 */
package mmd.struct.pmd;

public class PMDHeader {
	public String magic;
	public float version;
	public String name;
	public String comment;
}
