package com.taldario.framework.entity;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer in protobuf wire format:
 * rs {Map infoMap=1; repeated Map resultList=2; repeated OptMap optResultList=3},
 * Map {repeated Entry entry=1}, Entry {string key=1; string value=2},
 * OptMap {string key=1; repeated Map value=2}.
 */
public class CommonProtoBufResult {

	public static class rs {
		private Map infoMap = new Map();
		private List<Map> resultList = new ArrayList<Map>();
		private List<OptMap> optResultList = new ArrayList<OptMap>();

		public static rs parseFrom(byte[] data) throws IOException {
			rs result = new rs();
			CodedInputStream in = CodedInputStream.newInstance(data);
			int tag;
			while ((tag = in.readTag()) != 0) {
				switch (tag) {
				case 10:
					result.infoMap = Map.parseFrom(in.readByteArray());
					break;
				case 18:
					result.resultList.add(Map.parseFrom(in.readByteArray()));
					break;
				case 26:
					result.optResultList.add(OptMap.parseFrom(in.readByteArray()));
					break;
				default:
					in.skipField(tag);
				}
			}
			return result;
		}

		public Map getInfoMap() {
			return infoMap;
		}

		public List<Map> getResultListList() {
			return resultList;
		}

		public List<OptMap> getOptResultListList() {
			return optResultList;
		}
	}

	public static class Map {
		private final java.util.Map<String, String> entries = new java.util.LinkedHashMap<String, String>();

		static Map parseFrom(byte[] data) throws IOException {
			Map map = new Map();
			CodedInputStream in = CodedInputStream.newInstance(data);
			int tag;
			while ((tag = in.readTag()) != 0) {
				if (tag == 10) {
					CodedInputStream entry = CodedInputStream.newInstance(in.readByteArray());
					String key = "", value = "";
					int t;
					while ((t = entry.readTag()) != 0) {
						if (t == 10) {
							key = entry.readString();
						} else if (t == 18) {
							value = entry.readString();
						} else {
							entry.skipField(t);
						}
					}
					map.entries.put(key, value);
				} else {
					in.skipField(tag);
				}
			}
			return map;
		}

		/** The value under key, null when absent. */
		public String get(String key) {
			return entries.get(key);
		}
	}

	public static class OptMap {
		private String key = "";
		private final List<Map> value = new ArrayList<Map>();

		static OptMap parseFrom(byte[] data) throws IOException {
			OptMap opt = new OptMap();
			CodedInputStream in = CodedInputStream.newInstance(data);
			int tag;
			while ((tag = in.readTag()) != 0) {
				if (tag == 10) {
					opt.key = in.readString();
				} else if (tag == 18) {
					opt.value.add(Map.parseFrom(in.readByteArray()));
				} else {
					in.skipField(tag);
				}
			}
			return opt;
		}

		public String getKey() {
			return key;
		}

		public int getValueCount() {
			return value.size();
		}

		public List<Map> getValueList() {
			return value;
		}
	}
}
