/*
 * Parses a text VPD pose: a parent file name line, a bone count line, then for each bone a header
 * line containing '{', a translation line and a quaternion line. Every value is located with
 * findLine, which passes over lines that lack the wanted delimiter, such as blank ones. Input
 * defaults to Shift_JIS, and a missing or short line ends in IOException.
 */
package mmd.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mmd.struct.vpd.VPD;
import mmd.struct.vpd.VPDBone;
import mmd.type.Quaternion;
import mmd.type.Vector3;

/**
 * VPD(ポーズファイル)のロード処理
 *
 */
public class VPDBuilder {

	public VPD parse(File file) throws IOException{
		return parse(file, "Shift_JIS");
	}

	public VPD parse(File file, String srcCharset) throws IOException{
		return parse(new FileInputStream(file), srcCharset);
	}

	public VPD parse(InputStream stream) throws IOException {
		return parse(stream, "Shift_JIS");
	}

	public VPD parse(InputStream stream, String srcCharset) throws IOException{
		VPD vpd = new VPD();
		BufferedReader reader = null;
		try{
			// The reader wraps the given stream, so closing it in finally also closes that stream.
			reader = new BufferedReader(new InputStreamReader(stream, srcCharset));

			vpd.parentFileName = readParentFileName(reader);
			vpd.boneCount = readBoneCount(reader);

			VPDBone[] bones = new VPDBone[vpd.boneCount];
			for(int i = 0; i < vpd.boneCount; i++){
				String[] strs = findLine(reader, "{");
				// The text after the first '{' is the bone name, so "Bone0{center" gives center. A
				// line with nothing after '{' fails validation.
				validate(strs, 2, "Bone" + i + "is Invalid Format");

				VPDBone bone = new VPDBone();
				// The bone number is its position in file order.
				bone.number = i;
				bone.name = strs[1];
				bone.trans = readTrans(reader, i);
				bone.quaternion = readQuaternion(reader, i);

				bones[i] = bone;
			}
			vpd.bones = bones;

		}finally{
			try{
				if(reader != null){
					reader.close();
				}
			}catch(IOException e){
				/* ignore */
			}
		}
		return vpd;
	}

	private int readBoneCount(BufferedReader reader) throws IOException{
		String[] strs = findLine(reader, ";");
		validate(strs, 1, "Bone Count Not Found");
		// The text before the first ';' must parse as an int, or NumberFormatException is thrown.
		return Integer.parseInt(strs[0]);
	}

	private String readParentFileName(BufferedReader reader) throws IOException{
		String[] strs = findLine(reader, ";");
		validate(strs, 1, "Parent File Name Not Found");
		return strs[0];
	}

	private Vector3 readTrans(BufferedReader reader, int boneIndex) throws IOException{
		String[] strs = findLine(reader, ";");
		// Text must follow the ';', such as a trailing comment, because String.split drops
		// trailing empty parts. For example, "1,2,3;" alone yields one part and is rejected.
		validate(strs, 2, "Bone" + boneIndex + " trans is Invalid Format");
		String[] values = strs[0].split(",");
		validate(values, 3, "Bone" + boneIndex + " trans is Invalid Format");
		return new Vector3(Float.parseFloat(values[0]),
				Float.parseFloat(values[1]),
				Float.parseFloat(values[2]));
	}

	private Quaternion readQuaternion(BufferedReader reader, int boneIndex) throws IOException{
		String[] strs = findLine(reader, ";");
		validate(strs, 2, "Bone" + boneIndex + " quaternion is Invalid Format");
		String[] values = strs[0].split(",");
		// The four comma-separated floats are passed in file order.
		validate(values, 4, "Bone" + boneIndex + " quaternion is Invalid Format");
		return new Quaternion(Float.parseFloat(values[0]),
				Float.parseFloat(values[1]),
				Float.parseFloat(values[2]),
				Float.parseFloat(values[3]));
	}

	private void validate(String[] strs, int length, String message) throws IOException{
		// A null array means the input ran out before a matching line was found.
		if(strs == null || strs.length < length){
			throw new IOException(message);
		}
	}

	public String[] findLine(BufferedReader reader, String delimiter) throws IOException {
		while(true){
			String line = reader.readLine();
			if(line == null){
				break;
			}
			if(line.contains(delimiter)){
				// The delimiter is escaped because split takes a regex and '{' is a metacharacter
				// there. A null return means the input ran out.
				return line.split("\\" + delimiter);
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException{
		// Parses one fixed pose file and prints the name of its first bone.
		VPDBuilder builder = new VPDBuilder();
		File f = new File("D:\\MMD\\MikuMikuDance_v524\\UserFile\\Pose\\\u9076\u4e5d\u25a0.vpd");
		VPD vpd = builder.parse(f);
		System.out.println(vpd.bones[0].name);
	}
}
