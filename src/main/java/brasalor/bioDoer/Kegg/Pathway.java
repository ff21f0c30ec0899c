/*
 * Holds one pathway as a mapId and mapDef string pair; UpdataKnum2keggMap writes them joined by a
 * colon in its pathway table.
 */
package brasalor.bioDoer.Kegg;

class Pathway {
	public String getMapId() {
		return mapId;
	}
	public void setMapId(String mapId) {
		this.mapId = mapId;
	}
	public String getMapDef() {
		return mapDef;
	}
	public void setMapDef(String mapDef) {
		this.mapDef = mapDef;
	}
	@Override
	public String toString() {
		return "Pathway{" +
				"mapId=" + mapId +
				", mapDef=" + mapDef +
				'}';
	}
	String mapId;
	String mapDef;
}
