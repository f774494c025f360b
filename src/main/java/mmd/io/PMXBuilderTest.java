/*
 * Runs PMXBuilder.parse on one fixed .pmx path and discards the result, so it only shows whether
 * parsing finishes without an exception.
 */
package mmd.io;

import java.io.File;

public class PMXBuilderTest {

	public static void main(String[] args) throws Exception {
		PMXBuilder builder = new PMXBuilder();
		File file = new File("D:\\MMD\\Model\\\u7e5d\u8f14\u039b\u7e5d\uff73\u7e5d\u5ce8\ufffd\uff7c\u7e5d\uff6b\u7e5d\uff7bS_\u7e3a\u5436\uffe0_07\\\u7e5d\u8f14\u039b\u7e5d\uff73\u7e5d\u5ce8\ufffd\uff7c\u7e5d\uff6b\u7e5d\uff7bS\ufffd\uff7c\u80b2\uff7e\uff7d\u8fda\uff69\u9005\ufffd\u8f9f\uff61\ufffd\uff7c\ufffd.pmx");
		builder.parse(file);
	}
	
}
