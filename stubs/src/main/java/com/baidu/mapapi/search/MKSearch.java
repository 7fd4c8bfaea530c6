// Stand-in for the Baidu map SDK's MKSearch: answers from a small table of named places (bd09ll, the map's datum):
// geocode by name or address, reverseGeocode by the nearest place within 50 km (its address and city, at the point
// asked about), poiSearchNearBy by a keyword in a place's name or kinds within a radius. Answers reach the listener
// later on the main thread; "nothing found" is error 100 with a null result. A newer address request, or a newer POI
// request, replaces one of its kind whose answer is still pending, as the SDK serves one search of a kind at a time.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKSearch {
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	private static final double REVERSE_RANGE = 50000;
	/** name, kinds, address, city, phone, latitude, longitude. */
	private static final String[][] PLACES = {
		{ "天安门", "景点 广场", "北京市东城区东长安街", "北京市", "", "39.915119", "116.403963" },
		{ "故宫博物院", "景点 博物馆", "北京市东城区景山前街4号", "北京市", "010-85007421", "39.924091", "116.403414" },
		{ "人民大会堂", "景点", "北京市西城区西长安街", "北京市", "", "39.910800", "116.394900" },
		{ "王府井", "商圈 购物", "北京市东城区王府井大街", "北京市", "", "39.916300", "116.417500" },
		{ "前门", "景点 商圈", "北京市东城区前门大街", "北京市", "", "39.905800", "116.404500" },
		{ "北京站", "火车站", "北京市东城区毛家湾胡同甲13号", "北京市", "", "39.909500", "116.434000" },
		{ "北京协和医院", "医院", "北京市东城区帅府园1号", "北京市", "010-69156114", "39.913800", "116.417900" },
		{ "北京医院", "医院", "北京市东城区东单大华路1号", "北京市", "010-85132266", "39.907300", "116.422700" },
		{ "南池子社区卫生服务站", "医院 诊所", "北京市东城区南池子大街", "北京市", "", "39.913600", "116.409200" },
		{ "东华门社区卫生服务中心", "医院 诊所", "北京市东城区东华门大街", "北京市", "010-65127732", "39.917200", "116.410800" },
		{ "西长安街社区卫生服务中心", "医院 诊所", "北京市西城区府右街", "北京市", "", "39.910200", "116.390000" },
		{ "天安门地区派出所", "公安局 派出所 警察", "北京市东城区东长安街", "北京市", "010-63095432", "39.910500", "116.401000" },
		{ "东华门派出所", "公安局 派出所 警察", "北京市东城区东华门大街", "北京市", "010-65250466", "39.917500", "116.415000" },
		{ "西长安街派出所", "公安局 派出所 警察", "北京市西城区西长安街", "北京市", "", "39.910000", "116.389500" },
		{ "前门派出所", "公安局 派出所 警察", "北京市东城区前门东大街", "北京市", "010-65126208", "39.902000", "116.405000" },
		{ "王府井派出所", "公安局 派出所 警察", "北京市东城区王府井大街", "北京市", "", "39.919000", "116.419000" },
		{ "人民广场", "广场", "上海市黄浦区人民大道", "上海市", "", "31.237700", "121.481500" },
		{ "广州市政府", "政府", "广州市越秀区府前路1号", "广州市", "", "23.135500", "113.271000" },
		{ "深圳市民中心", "政府", "深圳市福田区福中三路", "深圳市", "", "22.548500", "114.066100" },
		{ "天津站", "火车站", "天津市河北区新纬路", "天津市", "", "39.142500", "117.217000" },
		{ "西湖", "景点", "杭州市西湖区龙井路1号", "杭州市", "", "30.259000", "120.155000" },
		{ "天府广场", "广场", "成都市青羊区人民南路一段", "成都市", "", "30.663000", "104.072000" },
		{ "黄鹤楼", "景点", "武汉市武昌区蛇山西山坡特1号", "武汉市", "", "30.549000", "114.309000" },
		{ "新街口", "商圈", "南京市秦淮区中山路", "南京市", "", "32.047000", "118.790000" },
		{ "钟楼", "景点", "西安市碑林区东大街", "西安市", "", "34.267000", "108.953000" },
		{ "解放碑", "商圈", "重庆市渝中区民族路", "重庆市", "", "29.563000", "106.584000" },
	};
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;
	private int mAddrTurn, mPoiTurn;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	/** The place named address, or else the first whose name or address contains it or lies in it; city may narrow. */
	public int geocode(String address, String city) {
		if (mListener == null || address == null)
			return -1;
		String[] found = null;
		for (String[] p : PLACES) {
			if (city != null && city.length() > 0 && !p[3].contains(city) && !city.contains(p[3]))
				continue;
			if (p[0].equals(address) || p[2].equals(address)) {
				found = p;
				break;
			}
			if (found == null && (p[0].contains(address) || p[2].contains(address) || address.contains(p[0])))
				found = p;
		}
		answerAddr(found == null ? null : addr(found, point(found)));
		return 0;
	}

	public int reverseGeocode(GeoPoint pt) {
		if (mListener == null || pt == null)
			return -1;
		String[] nearest = null;
		double best = REVERSE_RANGE;
		for (String[] p : PLACES) {
			double d = distance(pt, point(p));
			if (d <= best) {
				best = d;
				nearest = p;
			}
		}
		answerAddr(nearest == null ? null : addr(nearest, new GeoPoint(pt.getLatitudeE6(), pt.getLongitudeE6())));
		return 0;
	}

	/** Places whose name or kinds contain key, within radius metres of pt, nearest first. */
	public int poiSearchNearBy(String key, GeoPoint pt, int radius) {
		if (mListener == null || key == null || pt == null)
			return -1;
		ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		ArrayList<Double> distances = new ArrayList<Double>();
		for (int i = 0; i < PLACES.length; i++) {
			String[] p = PLACES[i];
			double d = distance(pt, point(p));
			if (d <= radius && (p[0].contains(key) || p[1].contains(key))) {
				int at = 0;
				while (at < distances.size() && distances.get(at) < d)
					at++;
				distances.add(at, d);
				pois.add(at, poi(i));
			}
		}
		// All matches come in one page here, however many there are, while the SDK's pages hold 10
		// by default.
		final MKPoiResult result = pois.isEmpty() ? null : new MKPoiResult(pois);
		final int turn = ++mPoiTurn;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (turn == mPoiTurn)
					mListener.onGetPoiResult(result, 0, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	private void answerAddr(final MKAddrInfo result) {
		final int turn = ++mAddrTurn;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (turn == mAddrTurn)
					mListener.onGetAddrResult(result, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
	}

	private static MKAddrInfo addr(String[] p, GeoPoint pt) {
		MKAddrInfo info = new MKAddrInfo();
		info.strAddr = p[2];
		info.geoPt = pt;
		info.addressComponents = new MKGeocoderAddressComponent();
		info.addressComponents.city = p[3];
		return info;
	}

	private static MKPoiInfo poi(int i) {
		String[] p = PLACES[i];
		MKPoiInfo info = new MKPoiInfo();
		info.name = p[0];
		info.address = p[2];
		info.city = p[3];
		info.phoneNum = p[4];
		// uid is the place's row in PLACES counted from 1, not a Baidu place uid.
		info.uid = String.valueOf(i + 1);
		info.pt = point(p);
		return info;
	}

	private static GeoPoint point(String[] p) {
		return new GeoPoint((int) Math.round(Double.parseDouble(p[5]) * 1e6), (int) Math.round(Double.parseDouble(p[6]) * 1e6));
	}

	/** Great-circle (haversine) distance in metres. */
	private static double distance(GeoPoint a, GeoPoint b) {
		double la1 = Math.toRadians(a.getLatitudeE6() / 1e6), la2 = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLat = la2 - la1, dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
