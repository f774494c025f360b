/*
 * Lets an implementer report, as an int, the lowest version it supports.
 */
package jp.dalnodor.mikumikuphoto.version;

public interface IVersionDependence {

	int getMinSupportVersion();
}
