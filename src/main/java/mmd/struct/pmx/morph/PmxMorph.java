/*
 * Holds one morph read from a PMX model: its names, panel, type code and offset entries, plus the
 * IMorpher that actually applies it. Callers use applyMorph with a ratio, and the work is passed
 * on to that morpher, which reads and writes the PMX model and the BufferInfo arrays.
 */
package mmd.struct.pmx.morph;

import java.util.ArrayList;
import java.util.List;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.IMorph;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.morpher.IMorpher;

public class PmxMorph implements IMorph {
	
	// 本体データ
	public String morphName;//モーフ名
	public String morphNameEn;//英語モーフ名
	// 0:システム予約
	// 1:眉(左下)
	// 2:眉(右上)
	// 3:目(左上)
	// 4:口(左上)
	// 5:その他 、、、
	public byte operationPanel;
	// 0:グループモーフ
	// 1:頂点モーフ
	// 2:ボーンモーフ
	// 3:UVモーフ
	// 4:追加UV1モーフ
	// 5:追加UV2モーフ
	// 6:追加UV3モーフ
	// 7:追加UV4モーフ
	// 8:材質モーフ
	// 9:フリップモーフ *enxtendしか実装してないので標準機能では意味ない
	// 10:インパルスモーフ *enxtendしか実装してないので標準機能では意味ない
	public byte type;
	public int morphOffsetCount;// Offset 数
	public IMorphOffset[] morphOffsets;
	
	/**
	 * These lists start empty and are not filled by anything in this class.
	 */
	public List<GroupMorphOffset> groupOffsets = new ArrayList<>();
	public List<VertexMorphOffset> vertexOffsets =  new ArrayList<>();
	public List<BoneMorphOffset> boneOffsets =  new ArrayList<>();
	public List<UVMorphOffset> uvOffsets =  new ArrayList<>();
	public List<MaterialMorphOffset> materialOffsets =  new ArrayList<>();
	public List<FlipMorphOffset> flipOffsets =  new ArrayList<>();
	
	/**
	 * This must be set before applyMorph is called. GroupMorpher also reaches it directly through
	 * pmx.morphArray.
	 */
	public IMorpher morpher;

	public SkinningRequestParameter applyMorph(float ratio, PMX pmx, BufferInfo bufferInfo) {
		return this.morpher.apply(ratio, pmx, bufferInfo);
	}

	@Override
	public String getName() {
		return this.morphName;
	}

	@Override
	public String getEnglishName() {
		return this.morphNameEn;
	}

	/**
	 * Returns the operation panel byte, widened to int.
	 */
	@Override
	public int getControlType() {
		return this.operationPanel;
	}
}
