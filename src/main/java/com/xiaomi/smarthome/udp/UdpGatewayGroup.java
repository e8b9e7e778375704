/*
 * Groups the discovered gateways of one model, keyed by a string, with a flag for whether serial
 * numbers should be shown. Two groups are equal when their model matches and their maps hold the
 * same set of keys; the gateway beans themselves are not compared. hashCode uses the model and the
 * key set in the same way, so groups can serve as set or map keys.
 */
package com.xiaomi.smarthome.udp;

import java.util.HashMap;
import java.util.Map;

public class UdpGatewayGroup {
    private String model;
    private HashMap<String, UdpGatewayBean> udpGatewayBeanMap;
    private boolean showSN;

    /**
     * The given map is stored as-is, so later changes to it by the caller are seen by this group,
     * and showSN starts false.
     */
    public UdpGatewayGroup(String model, HashMap<String, UdpGatewayBean> udpGatewayGroupMap) {
        this.showSN = false;
        this.model = model;
        this.udpGatewayBeanMap = udpGatewayGroupMap;
    }

    public boolean isShowSN() {
        return showSN;
    }

    public void setShowSN(boolean showSN) {
        this.showSN = showSN;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public HashMap<String, UdpGatewayBean> getUdpGatewayGroupMap() {
        return udpGatewayBeanMap;
    }

    public void setUdpGatewayBeanMap(HashMap<String, UdpGatewayBean> udpGatewayBeanMap) {
        this.udpGatewayBeanMap = udpGatewayBeanMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UdpGatewayGroup that = (UdpGatewayGroup) o;
        // Equal sizes plus every key of this map being present in the other means the two key sets
        // are identical; for example keys {a, b} and {b, a} match even if the beans under them
        // differ.
        if (model.equals(that.model) && udpGatewayBeanMap.size() == that.getUdpGatewayGroupMap().size()) {
            for (Map.Entry<String, UdpGatewayBean> map : udpGatewayBeanMap.entrySet()) {
                if (!that.getUdpGatewayGroupMap().containsKey(map.getKey())) {
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    @Override
    public int hashCode() {
        // Uses only the key set, not the values, to agree with equals; for example, groups of one
        // model with keys {a, b} hash alike whatever beans they hold.
        return 31 * model.hashCode() + udpGatewayBeanMap.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, UdpGatewayBean> map : udpGatewayBeanMap.entrySet()) {
            sb.append(map.getKey()).append(":").append(map.getValue().toString()).append(",");
        }
        // Drops the trailing comma left by the loop; an empty map leaves the builder empty and it
        // is skipped.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return "UdpGatewayGroup{" +
                "model='" + model + '\'' +
                ", udpGatewayBeanMap=" + sb +
                ", showSN=" + showSN +
                '}';
    }
}
