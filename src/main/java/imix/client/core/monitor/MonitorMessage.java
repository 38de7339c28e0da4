package imix.client.core.monitor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A record exchanged with the monitor server. The type says which of map, list and data it
 * carries: 1 an update jar in data, 2 an exception as thread name and message in list, 3 the
 * config file in data, 4 the last application message of each session in map.
 */
public class MonitorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private Map<String, String> map;
	private List<String> list;
	private byte[] data;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "MonitorMessage[type=" + type + ", map=" + map + ", list=" + list + ", data="
				+ (data == null ? "none" : data.length + " bytes") + "]";
	}
}
