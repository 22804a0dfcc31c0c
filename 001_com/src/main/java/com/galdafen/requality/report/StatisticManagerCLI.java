/*
 * Counts requirements, test purposes and leaf nodes in the tree under a root requirement, and
 * sorts each leaf as covered ("green") or uncovered ("red") by asking a coverage storage about its
 * qualified id. Each getArrayData call resets the field counters, walks the tree through
 * createNewRecord and calculateStatistics, and returns the counts as a labelled map with rounded
 * percentages.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tests.CoverageStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StatisticManagerCLI {

    private Requirement req;
    private CoverageStorage cs;

    private Integer rq = 0;
    private Integer tp = 0;
    private Integer leaves = 0;
    private Map<String, Integer> covCount;

    /**
     * UUIDs of nodes already counted, so a node reached again through another parent is counted
     * only once.
     */
    private List<UUID> calculated;

    public StatisticManagerCLI(Requirement rootReq, CoverageStorage cs) {
        covCount = new HashMap<>();
        calculated = new ArrayList<>();
        cs.loadStorage();
        req = rootReq;
        this.cs = cs;
    }

    public Map<String, Integer> getArrayData(Requirement rootReq, CoverageStorage cs) {
        createNewRecord(rootReq, cs);

        Map<String, Integer> data = new HashMap<>();
        data.put("number of requirements", rq);
        data.put("number of test purposes", tp);
        data.put("number of leaves", leaves);
        data.put("number coverage (green status)", covCount.get("green"));
        data.put("number coverage (red status)", covCount.get("red"));

        // With 3 green and 1 red leaves, sum is 4 and the percentages are 300/4 and 100/4, giving
        // 75 and 25; with no leaves, 0/0 gives NaN, which Math.round turns into 0.
        float sum = covCount.get("green") + covCount.get("red");
        data.put("percent coverage (green status)", Math.round((covCount.get("green") * 100.0F) / sum));
        data.put("percent coverage (red status)", Math.round((covCount.get("red") * 100.0F) / sum));

        return data;
    }

    private void createNewRecord(Requirement rootReq, CoverageStorage cs) {
        cs.loadStorage();
        req = rootReq;
        this.cs = cs;

        rq = 0;
        tp = 0;
        leaves = 0;
        covCount.put("green", 0);
        covCount.put("red", 0);
        calculated = new ArrayList<>();

        // The root is never added to calculated nor tested as a leaf, so it only adds to the
        // requirement count.
        int childCount = req.sizeShownChildren();
        if (req.getType().equals("Requirement")) {
            rq++;
        }
        for (int i = 0; i < childCount; i++) {
            TreeNode node = req.getShownChild(i);
            calculateStatistics(node);
        }
    }

    private void calculateStatistics(TreeNode item) {
        if (calculated.contains(item.getUUId())) {
            return;
        }

        if (item.getType().equals("Requirement")) {
            rq++;
        }
        if (item.getType().equals("TestPurpose")) {
            tp++;
        }
        // A node is a leaf when it has no work children, whatever its shown children; only leaves
        // take part in coverage.
        if (item.sizeWorkChildren() == 0) {
            leaves++;
            if (cs.isCovered(item.getQualifiedId())) {
                covCount.put("green", covCount.get("green") + 1);
            } else {
                covCount.put("red", covCount.get("red") + 1);
            }
        }

        calculated.add(item.getUUId());

        for (int i = 0; i < item.sizeShownChildren(); i++) {
            TreeNode node = item.getShownChild(i);
            calculateStatistics(node);
        }
    }
}
