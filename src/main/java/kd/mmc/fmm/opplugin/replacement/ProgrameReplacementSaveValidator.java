/*
 * Checks replacement entry rows on save. Rows whose end date has already passed are skipped. For
 * the rest, it reports a duplicate when two rows share a replacement group number, a priority and
 * an overlapping validity period and also have the same material, auxiliary property and version.
 * It also reports any row whose production type is not D. Rows are sorted by group number, then by
 * priority, then into date-range clusters that widen and merge as overlapping rows arrive; within a
 * cluster, a row duplicates an earlier one with the same key only where their own periods overlap.
 * Each kept row is also recorded with its dates in the inherited uniqueInfoMap.
 */
package kd.mmc.fmm.opplugin.replacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.fmm.business.replace.AbstractReplacementSaveValidator;
import kd.mmc.fmm.common.util.CaptionUtils;

public class ProgrameReplacementSaveValidator extends AbstractReplacementSaveValidator {

    private final Set<String> groupIds = new HashSet<>(16);
    /**
     * key1: 替代组号
     * key2: 优先级
     * value: 集合日期范围分组容器，期间排重，求并集
     */
    private Map<String, Map<Integer, List<DateRangeUniqueInfo>>> dateRangeUniqueMap;

    /**
     * Returns the key of the entry collection whose rows are checked here; the same key is
     * captioned in the error messages.
     */
    protected String getEntryKey() {
        return "groupentity";
    }

    @Override
    public void initVariable() {
        super.initVariable();
        // A fresh map on each initialisation, so clusters built in an earlier run cannot cause
        // duplicate reports in this one.
        dateRangeUniqueMap = new HashMap<>(16);
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        // Adds the fields that test and onValidate read to the set returned by the base class.
        fieldKeys.add("groupid");
        fieldKeys.add("prodtype");
        fieldKeys.add("proentryid");
        fieldKeys.add("entryversion_id");
        fieldKeys.add("entrymaterial_id");
        fieldKeys.add("entryauxproperty_id");
        return fieldKeys;
    }

    protected boolean test(DynamicObject entryEntity) {
        String groupId = entryEntity.getString("groupid");
        // Blank group ids always pass. Otherwise only the first row with a given id passes,
        // because Set.add returns false on a repeat; for example, ids A, A, B give true, false,
        // true.
        return StringUtils.isBlank(groupId) || groupIds.add(groupId);
    }

    protected void onValidate(DynamicObject entryEntity, int index, Consumer<String> consumer) {

        String replacementGroupNo = entryEntity.getString("entryreplacegroup");
        long versionId = entryEntity.getLong("entryversion_id");
        long materialId = entryEntity.getLong("entrymaterial_id");
        long auxAttrId = entryEntity.getLong("entryauxproperty_id");
        int priority = entryEntity.getInt("reppriority");
        Date validDate = entryEntity.getDate("entryvaliddate");
        Date invalidDate = entryEntity.getDate("entryinvaliddate");

        // 已失效数据，则跳过校验
        if (isExpired(invalidDate)) {
            // Only a past end date counts. A null end date never expires, so rows with an open end
            // are always checked.
            return;
        }

        // 同一个“替代组号”、“优先级”和生效区间下，如果“版本”、“物料”和“辅助属性”存在重复行，则校验不通过
        // 1. 获取/创建优先级
        Map<Integer, List<DateRangeUniqueInfo>> priorityMap = dateRangeUniqueMap.computeIfAbsent(replacementGroupNo, k -> new HashMap<>(16));
        // 2. 获取/创建日期范围集合分组
        List<DateRangeUniqueInfo> clusters = priorityMap.computeIfAbsent(priority, k -> new ArrayList<>(4));
        // 3. 获取/创建聚合集合
        DateRangeUniqueInfo cluster = getOrCreateDateRangeCluster(clusters, validDate, invalidDate);
        // 4. 检查唯一性
        UniqueInfo uniqueInfo = new UniqueInfo(materialId, auxAttrId, versionId, priority);
        uniqueInfo.setValidDate(validDate);
        uniqueInfo.setInvalidDate(invalidDate);
        // A duplicate has an equal key (material, auxiliary property, version and priority) and a
        // period that overlaps this row's own; the cluster's merged range alone is not enough.
        if (cluster.uniqueInfos.stream().anyMatch(info -> info.equals(uniqueInfo)
            && isDateRangeOverlap(info.getValidDate(), info.getInvalidDate(), validDate, invalidDate))) {
            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，同一“{2}”、“{3}”和生效区间下，“{4}”、“{5}”和“{6}”存在重复行。",
                "ProgrameReplacementSaveValidator_03", "mmc-fmm-opplugin",
                new Object[]{CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup"),
                CaptionUtils.getFieldCaption(billEntityType, "reppriority"),
                CaptionUtils.getFieldCaption(billEntityType, "entrymaterial"),
                CaptionUtils.getFieldCaption(billEntityType, "entryauxproperty"),
                CaptionUtils.getFieldCaption(billEntityType, "entryversion")}));
        }
        // Added even after a duplicate is reported, so a third identical row that overlaps either
        // is reported again.
        cluster.uniqueInfos.add(uniqueInfo);

        // 添加到全量数据分组容器
        List<UniqueInfo> uniqueInfoList = uniqueInfoMap.computeIfAbsent(replacementGroupNo, k -> new ArrayList<>(16));
        // Recorded whatever the duplicate outcome; the cluster's entry already carries the row's
        // validity dates, so the same object serves here.
        uniqueInfoList.add(uniqueInfo);

        String productionType = entryEntity.getString("prodtype");
        // 生产类型不等于“材料”（D）时，不允许进行替代
        if (!"D".equals(productionType)) {
            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”不等于“材料”时，不允许进行替代（“{3}”不允许有值）。",
                "ProgrameReplacementSaveValidator_01", "mmc-fmm-opplugin",
                new Object[]{CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                CaptionUtils.getFieldCaption(billEntityType, "prodtype"),
                CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup")}));
        }
    }

    /**
     * 判断是否已经过期（失效截止日期在当前时间之前）
     *
     * @param invalidDate 失效截止日期
     * @return true=已过期, false=未过期
     */
    private boolean isExpired(Date invalidDate) {
        // A null end date means no expiry.
        return invalidDate != null && invalidDate.before(new Date());
    }

    /**
     * 获取或创建日期范围集合分组
     * 简单逻辑：
     * 1. 第一个命中的集合作为输出集合，并合并输入的日期范围
     * 2. 如果有多个集合命中，把后续命中的集合合并到输出集合，且移除被合并的集合
     * 3. 未命中时新建集合
     *
     * @param clusters    集合列表
     * @param validDate   输入日期范围生效日期
     * @param invalidDate 输入日期范围失效日期
     * @return 日期范围集合分组
     */
    private DateRangeUniqueInfo getOrCreateDateRangeCluster(List<DateRangeUniqueInfo> clusters, Date validDate, Date invalidDate) {
        DateRangeUniqueInfo mergedCluster = null;

        Iterator<DateRangeUniqueInfo> iterator = clusters.iterator();
        // Visits every cluster rather than stopping at the first hit, because the input range can
        // bridge two clusters that did not overlap each other. For example, clusters [0,10] and
        // [20,30] with input [5,25]: the first widens to [0,25], then [20,30] is absorbed and
        // removed, leaving one cluster [0,30].
        while (iterator.hasNext()) {
            DateRangeUniqueInfo cluster = iterator.next();
            if (isDateRangeOverlap(cluster.validDate, cluster.invalidDate, validDate, invalidDate)) {
                if (mergedCluster == null) {
                    // 第一个命中，直接合并输入的日期，把命中的集合当成合并集合输出
                    mergedCluster = cluster;
                    mergedCluster.merge(validDate, invalidDate);
                } else {
                    // 如果被命中多次，把这个集合合并到之前的合并集合中，同时移除当前集合
                    mergedCluster.merge(cluster.validDate, cluster.invalidDate);
                    mergedCluster.uniqueInfos.addAll(cluster.uniqueInfos);
                    // Removing through the iterator keeps the loop valid as the list shrinks. The
                    // absorbed cluster's rows now live only in mergedCluster.
                    iterator.remove();
                }
            }
        }

        // 未命中分组，新建日期范围集合
        if (mergedCluster == null) {
            // No overlap, so the input range starts its own cluster with no rows.
            mergedCluster = new DateRangeUniqueInfo(validDate, invalidDate);
            clusters.add(mergedCluster);
        }

        return mergedCluster;
    }

    /**
     * 判断两个日期范围是否有重叠
     * 有效日期和截止日期都是可以为空的
     * 有效日期为空时按系统当前时间算
     * 截止日期为空时按无限远算
     * d1开 <= d2闭 and d1闭 >= d2开
     */
    private boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        // 处理null日期：开始日期取当前时间，截止日期取最大值
        long start1Time = start1 != null ? start1.getTime() : System.currentTimeMillis();
        long end1Time = end1 != null ? end1.getTime() : Long.MAX_VALUE;
        long start2Time = start2 != null ? start2.getTime() : System.currentTimeMillis();
        // An open end becomes Long.MAX_VALUE, so no special case is needed. The test below is
        // inclusive, so ranges that only touch count as overlapping: [0,10] and [10,20] give 0<=20
        // and 10>=10, which is true, while [0,10] and [11,20] give 10>=11, which is false.
        long end2Time = end2 != null ? end2.getTime() : Long.MAX_VALUE;

        // 判断是否有重叠：d1开 <= d2闭 and d1闭 >= d2开
        return start1Time <= end2Time && end1Time >= start2Time;
    }


    /**
     * 集合日期范围分组容器
     */
    private static class DateRangeUniqueInfo {
        /**
         * 生效日期范围内的唯一性检查集合
         */
        private final List<UniqueInfo> uniqueInfos;
        /**
         * 集合生效日期
         */
        private Date validDate;
        /**
         * 集合失效日期
         */
        private Date invalidDate;

        public DateRangeUniqueInfo(Date validDate, Date invalidDate) {
            // Starts with no rows; rows join through onValidate or when another cluster is
            // absorbed.
            uniqueInfos = new ArrayList<>(8);
            this.validDate = validDate;
            this.invalidDate = invalidDate;
        }

        /**
         * 合并另一个日期范围
         *
         * @param validDate   生效日期
         * @param invalidDate 失效日期
         */
        public void merge(Date validDate, Date invalidDate) {
            // Widens the range to cover both sides. Because minDate and maxDate return null when
            // either side is null, a null start or end on either side stays null.
            // isDateRangeOverlap reads a null start as the current time and a null end as
            // unbounded.
            this.validDate = minDate(this.validDate, validDate);
            this.invalidDate = maxDate(this.invalidDate, invalidDate);
        }

        /**
         * 获取较早的日期
         * 如果有空日期只返回空
         *
         * @param d1 日期1
         * @param d2 日期2
         * @return 较早的日期
         */
        private Date minDate(Date d1, Date d2) {
            if (d1 == null || d2 == null) {
                return null;
            }
            // On equal instants d2 is returned, which is the same point in time.
            return d1.before(d2) ? d1 : d2;
        }

        /**
         * 获取较晚的日期
         * 如果有空日期只返回空
         *
         * @param d1 日期1
         * @param d2 日期2
         * @return 较晚的日期
         */
        private Date maxDate(Date d1, Date d2) {
            if (d1 == null || d2 == null) {
                return null;
            }
            return d1.after(d2) ? d1 : d2;
        }
    }
}
