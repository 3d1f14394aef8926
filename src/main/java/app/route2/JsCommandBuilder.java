/*
 * Turns a computed route into two outputs, and collects the stops a route is computed from.
 * buildScript walks the routed nodes, then the infeasible ones, and emits a string of JavaScript
 * calls: clearList, setHeader, one entry per node with hall headers and walking legs, then
 * showResult. buildDirections resolves each routed node to its stand, fills the given
 * RouteHighlights and passes the stands to RoundTripCalculator. getDestinations gathers RouteStops
 * from favourites, companies and products. Entities are preloaded into id maps, with repository
 * lookups as fallback, and two static fields carry per-run state between buildScript and
 * appendHall.
 */
package app.route2;

import app.route.model.Route;
import app.route.model.RouteHighlights;
import app.route.model.RouteNode;
import app.route.model.RouteStop;

import app.agenda.FavouritesProvider;
import app.agenda.Lecture;
import app.agenda.LectureQuery;
import app.agenda.PrivateTalk;
import app.company.Company;
import app.company.CompanyQuery;
import app.company.ItemFilter;
import app.contacts.Appointment;
import app.db.query.Answer;
import app.db.query.AnswerQuery;
import app.db.query.CatalogItem;
import app.db.query.Stand;
import app.db.query.StandMapElementRelationQuery;
import app.featureconfig.AppLog;
import app.model.BaseEntity;
import app.model.MultiValueItem;
import app.model.RepositoryUtils;
import app.model.ViewMode;
import app.oauth.SyncManager;
import app.route.RoundTripCalculator;
import app.util.AppUtils;
import app.util.StringUtils;
import app.util.TimeSlotFinder;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.model.AssignmentRepository;

import app.product.ProductDetailQuery;
import app.product.ProductEntity;
import app.product.ProductQuery;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JsCommandBuilder {

    /**
     * Item ids of the current run's infeasible nodes. It stays null when the run has none, so
     * isInfeasible is then false for every node.
     */
    private static Set matchedIds;
    /**
     * Hall id of the last addHall call in the current buildScript run. appendHall uses it to emit
     * a hall header only when the hall changes, and buildScript resets it to null at each of its
     * exits.
     */
    private static String lastHallName;

    /**
     * Emits addMainExit with the hall of the node's catalog item. Returning false makes
     * buildScript abandon the whole script and return null.
     */
    private static boolean appendMainExit(RouteNode routeNode, StringBuilder sBuilder) {

        final CatalogItem catalogEntry = AssignmentRepository.findCatalogItem(routeNode.getNodeId());
        if (catalogEntry != null) {
            sBuilder.append(String.format("addMainExit(%s);", StringUtils.quoteJs(catalogEntry.getHallId())));
            return true;
        }

        return false;
    }

    private static void appendWay(Context context, RouteNode routeNode, StringBuilder sBuilder) {

        // add way
        double duration = routeNode.getDurationSeconds();
        // Nodes without a positive walking duration get no way entry at all.
        if (duration > 0) {
            String text;
            // Minutes are rounded to the nearest whole number: 90 s gives 1.5, which rounds to 2
            // and is shown through the minute plural. 20 s gives 0, which falls back to the
            // route_min_less string.
            int n = (int) Math.round((duration / 1.0) / 60d);
            if (n > 0) {
                text = context.getResources().getQuantityString(R.plurals.route_min, n, n);
            } else {
                text = context.getString(R.string.route_min_less);
            }
            // The first argument formats route_way with the duration rounded up to whole seconds,
            // e.g. 89.2 becomes 90.
            sBuilder.append(String.format("addWay(%s, %s);", StringUtils.quoteJs(context.getString(R.string.route_way,
                    Math.round(Math.ceil(duration)))), StringUtils.quoteJs(text)));
        }
    }

    /**
     * Emits an addHall header when the node's hall differs from the previous one, and returns the
     * hall label for the node's own entry. The label is returned even for infeasible nodes, which
     * never get a header.
     */
    private static String appendHall(MultiValueItem item, RouteNode routeNode, boolean isInfeasible, StringBuilder sBuilder) {

        String hallId;
        String hallStandName;

        // A node with its own stand id, on an item holding several values, is labelled from that
        // stand: hall id, the app-wide separator, then the stand name. An unknown stand gives an
        // empty id and label. Otherwise the item's first value is the hall and its display value
        // the label.
        if ((routeNode.getStandId() != null) && (item.getValueCount() > 1)) {
            Stand stand = findHall(routeNode);
            if (stand != null) {
                hallId = stand.getHalle();
                hallStandName = String.format("%s%s%s", hallId, EyeGuideCFApp.getInstance().hallStandSeparator,
                        stand.getName());
            } else {
                hallId = "";
                hallStandName = "";
            }
        } else {
            hallId = item.getFirstValue();
            hallStandName = item.getDisplayValue();
        }

        // infeasible nodes get no hall entry
        if (!isInfeasible) {
            // Consecutive nodes in one hall share a header: halls A, A, B emit addHall(A) then
            // addHall(B). An empty hall id is emitted again each time, because an empty last name
            // never counts as a match.
            if (TextUtils.isEmpty(lastHallName) || !lastHallName.equals(hallId)) {
                sBuilder.append(String.format("addHall(%s);", StringUtils.quoteJs(hallId)));
                lastHallName = hallId;
            }
        }
        return hallStandName;
    }

    /**
     * @return Pair of the start stand and the calculated round trip
     */
    public static Pair buildDirections(Context context, RouteJobResult jobResult, RouteHighlights highlights) {

        CatalogItem entry, startHall = null;
        Company company;
        Lecture talk;
        ProductEntity product;
        RouteNode routeNode;
        String nodeId, timeStr, standId, title;
        MultiValueItem hall;
        Stand startStand = null, hallStand;
        // Stands in route order, one entry per node that resolved a stand, repeats included; this
        // is the list handed to RoundTripCalculator.
        List standList = new ArrayList();
        // id mappings
        Map companyMap = loadCompanies(jobResult.getRoute(), null);
        // The maps cover routed nodes only, because the infeasible list is passed as null.
        Map talkMap = loadTalks(jobResult.getRoute(), null);
        Map productMap = loadProducts(jobResult.getRoute(), null);

        List routeNodes = jobResult.getRoute().getNodes();
        Date now = new Date();
        boolean hasFutureStand = false, hasCompletedStand = false;
        // 1. add all route nodes to the list
        for (int i = 0; i < routeNodes.size(); i++) {
            routeNode = (RouteNode) routeNodes.get(i);
            nodeId = routeNode.getNodeId();
            hall = null;
            standId = null;
            hallStand = null;
            timeStr = formatStartTime(routeNode);
            // Each case sets hall to the entity whose stand is looked up below. A case that cannot
            // resolve its entity leaves hall null, so the node adds no stand but still counts in
            // the past/future test. TALK nodes are titled with the generic talk string, not the
            // lecture's title. APPOINTMENT nodes and types without a case add nothing here.
            switch (routeNode.getType()) {
                case COMPANY:
                    company = findCompany(nodeId, companyMap);
                    if (company == null) {
                        break;
                    }
                    title = company.getName();
                    highlights.setNodeTitle(title);
                    highlights.addText(timeStr + " " + title);
                    standId = routeNode.getStandId();
                    hall = company;
                    break;
                case TALK:
                    talk = findTalk(nodeId, talkMap);
                    title = context.getString(R.string.talk);
                    highlights.setNodeTitle(title);
                    highlights.addText(timeStr + " " + title);
                    hall = talk;
                    break;
                case PRIVATE_TALK:
                    talk = AssignmentRepository.findPrivateTalk(nodeId);
                    if (talk == null) {
                        break;
                    }
                    company = findCompanyForTalk((PrivateTalk) talk);
                    if (company != null) {
                        title = company.getName();
                        highlights.setNodeTitle(title);
                        highlights.addText(timeStr + " " + title);
                        hall = company;
                    }
                    break;
                case EXIT:
                    entry = AssignmentRepository.findCatalogItem(nodeId);
                    if (entry == null) {
                        break;
                    }
                    // An exit at index 0 becomes the start hall given to RoundTripCalculator.
                    // Exits later in the route only add their hall to the highlights.
                    if (i == 0) {
                        startHall = entry;
                        highlights.setStartHall(entry.getHallId());
                    } else {
                        highlights.addHall(entry.getHallId());
                    }
                    break;
                case PRODUCT:
                    product = findProduct(nodeId, productMap);
                    if (product == null) {
                        break;
                    }
                    standId = routeNode.getStandId();
                    title = product.getName();
                    highlights.setNodeTitle(title + "");
                    highlights.addText(timeStr + " " + title);
                    hall = product;
                    break;
            }
            // 2. find stands for route nodes
            if (hall != null) {
                // When the node has no stand id, the first stand related to the entity is used.
                if (standId == null) {
                    hallStand = (Stand) RepositoryUtils.loadFirst(new StandMapElementRelationQuery(hall),
                            ViewMode.DETAIL);
                } else {
                    hallStand = AssignmentRepository.findStandById(standId);
                }
                if (hallStand != null) {
                    highlights.addStandId(hallStand.getId());
                    standList.add(hallStand);
                }
            }
            // startStand ends up as the stand of the last resolved node whose time is not after
            // now. For nodes at 9:00, 10:00 and 11:00 with now at 10:30, it is the 10:00 node's
            // stand.
            if (routeNode.getTime().after(now)) {
                hasFutureStand = true;
            } else {
                hasCompletedStand = true;
                if (hallStand != null) {
                    startStand = hallStand;
                }
            }
        }
        // A start stand is kept only while the route is under way. A route lying wholly in the
        // past or wholly in the future returns null as the pair's first element.
        if ((!hasFutureStand) || (!hasCompletedStand)) {
            startStand = null;
        }
        RoundTripCalculator calculator = new RoundTripCalculator(standList, highlights.getSegments(),
                startHall, true);
        return new Pair(startStand, calculator.compute(context, null));
    }

    /**
     * Returns the script as one string. It returns null as soon as any node's entity cannot be
     * resolved: an exit without a catalog item, or a missing company, talk, private talk,
     * appointment lecture or product.
     */
    public static String buildScript(Context context, RouteJobResult jobResult) {

        boolean fail;
        Route route = jobResult.getRoute();

        // id mappings
        Map companyMap = loadCompanies(route, jobResult.getInfeasibleNodes());
        Map talkMap = loadTalks(route, jobResult.getInfeasibleNodes());
        Map productMap = loadProducts(route, jobResult.getInfeasibleNodes());

        StringBuilder sBuilder = new StringBuilder();

        // 1. clear current list
        sBuilder.append("clearList();");

        // 2. add all route nodes to the list
        List<RouteNode> nodeList = new ArrayList();

        // Routed nodes come first, so infeasible nodes are listed after the whole route.
        nodeList.addAll(route.getNodes());


        // 3. append unrouted items
        List<RouteNode> infeasibleNodes = jobResult.getInfeasibleNodes();
        if (infeasibleNodes != null) {
            // Nodes are marked by item id, so a routed node that shares an item id with an
            // infeasible node is flagged as infeasible too.
            matchedIds = new HashSet();
            for (RouteNode infeasibleNode : infeasibleNodes) {
                matchedIds.add(infeasibleNode.getItemId());
            }
            nodeList.addAll(infeasibleNodes);
        }


        // 4. add header
        String distanceStr = Long.toString(Math.round(route.getDistance()));

        // The header holds the start as date and time, the end as a time, and the distance rounded
        // to a whole number, e.g. 1234.6 becomes "1235".
        sBuilder.append(String.format("setHeader(%s, %s, %s);",
                StringUtils.quoteJs(AppUtils.formatDateTimeSimple(route.getStart())),
                StringUtils.quoteJs(AppUtils.formatTime(route.getEnd())),
                StringUtils.quoteJs(distanceStr))
        );

        fail = false;
        for (RouteNode node : nodeList) {

            boolean isInfeasible = matchedIds != null && matchedIds.contains(node.getItemId());

            // Node types without a case leave fail false and get only their way entry.
            switch (node.getType()) {
                case EXIT:
                    fail = !appendMainExit(node, sBuilder);
                    break;
                case COMPANY:
                    fail = !appendCompany(context, node, isInfeasible, sBuilder, companyMap);
                    break;
                case TALK:
                    fail = !appendTalk(context, node, isInfeasible, sBuilder, talkMap);
                    break;
                case PRIVATE_TALK:
                    fail = !appendPrivateTalk(context, node, isInfeasible, sBuilder);
                    break;
                case APPOINTMENT:
                    fail = !appendAppointment(context, node, isInfeasible, sBuilder);
                    break;
                case PRODUCT:
                    fail = !appendProduct(context, node, isInfeasible, sBuilder, productMap);
                    break;
            }
            // Both static fields are cleared before returning null, so the next run starts with no
            // hall and no infeasible ids.
            if (fail) {
                lastHallName = null;
                matchedIds = null;
                return null;
            }
            // Each node's entry is followed by its walking leg, infeasible nodes included.
            appendWay(context, node, sBuilder);
        }

        // 7. done
        sBuilder.append("showResult(true);");
        lastHallName = null;
        matchedIds = null;
        return sBuilder.toString();
    }

    /**
     * Loads, keyed by id, the companies of the route's COMPANY nodes, plus those of the infeasible
     * nodes when a list is given.
     */
    private static Map loadCompanies(Route route, List infeasibleNodeList) {

        List companyList = collectStopIds(route, infeasibleNodeList, RouteNode.NodeType.COMPANY);

        return RepositoryUtils.loadMapById(new ItemFilter(null, null, companyList), ViewMode.LIST);
    }

    /**
     * Same as loadCompanies, for PRODUCT nodes.
     */
    private static Map loadProducts(Route route, List infeasibleNodeList) {

        List idList = collectStopIds(route, infeasibleNodeList, RouteNode.NodeType.PRODUCT);

        return RepositoryUtils.loadMapById(new ProductQuery(idList), ViewMode.LIST);
    }

    /**
     * LectureQuery takes its ids as an array, so the id list is copied into a String[] first.
     */
    private static Map loadTalks(Route route, List infeasibleNodeList) {

        List idList = collectStopIds(route, infeasibleNodeList, RouteNode.NodeType.TALK);

        String[] idArray = (String[]) idList.toArray(new String[idList.size()]);

        LectureQuery talkQuery = new LectureQuery(null, idArray);

        return RepositoryUtils.loadMapById(talkQuery, ViewMode.LIST);
    }

    /**
     * Resolves a private talk's company. It first uses the id held in the talk's extra info; if
     * that is empty or unknown, it looks for a company named like the talk's title text. Returns
     * null when neither matches.
     */
    private static Company findCompanyForTalk(PrivateTalk privateTalk) {

        String companyId = privateTalk.getExtraInfo();
        Company company = null;

        if (!TextUtils.isEmpty(companyId)) {
            company = AssignmentRepository.findCompany(companyId);
        }
        if (company == null) {
            company = AssignmentRepository.findCompanyByName(privateTalk.getTitleText());
        } else {
            company = AssignmentRepository.findCompany(companyId);
        }
        return company;
    }

    /**
     * A map miss falls back to a repository lookup and logs in either case. The result is null
     * only when the repository has no such company either.
     */
    private static Company findCompany(String nodeId, Map companyMap) {

        Company company = (Company) companyMap.get(nodeId);
        if (company == null) {
            company = AssignmentRepository.findCompany(nodeId);
            if (company != null) {
                AppLog.logError("company not found: " + nodeId);
            } else {
                AppLog.logWarning("company deleted: " + nodeId);
            }
        }
        return company;
    }

    /**
     * Shows the middle of the node's time window, with half the window as tolerance. For 10:00 to
     * 10:30 the difference is 30 minutes, the midpoint is 10:15 and the tolerance is 15, so the
     * result is 10:15 followed by ± and the 15-minute plural. Windows under two minutes drop the
     * tolerance, and a missing start or end gives an empty string.
     */
    private static String formatTimeRange(Context context, RouteNode routeNode) {

        String hallTime = "";
        Date startTime = routeNode.getStartTime();

        if ((startTime != null) && (routeNode.getEndTime() != null)) {
            // length of the time window
            long stampDiff = routeNode.getEndTime().getTime() - startTime.getTime();

            // base time on mean
            Date routeTime = new Date(startTime.getTime() + Math.round((double) stampDiff * 0.5d));
            hallTime = AppUtils.formatTime(routeTime);

            // add half the window as tolerance
            int n = (int) (stampDiff / 1000 / 60 / 2);
            if (n > 0) {
                String plusMinus = context.getResources().getQuantityString(R.plurals.route_min, n, n);
                hallTime += " \u00b1 " + plusMinus;
            }
        }
        return hallTime;
    }

    /**
     * Formats the node's own time, but only when both ends of its window are set; otherwise
     * returns an empty string.
     */
    private static String formatStartTime(RouteNode routeNode) {

        if ((routeNode.getEndTime() != null) && (routeNode.getStartTime() != null)) {
            return AppUtils.formatTime(routeNode.getTime());
        } else {
            return "";
        }
    }

    /**
     * Builds the stops for a route on startDate's day, in this order: favourite private talks and
     * confirmed appointments (priority 1000, fixed start and duration); other favourite talks not
     * yet completed (priority 5); one COMPANY stop per stand of each company not yet completed;
     * and, when testProducts is set, one PRODUCT stop per stand of each product not yet completed.
     * companyIdSet keeps a company from being added twice and keeps out the products of companies
     * already added.
     */
    public static List getDestinations(CatalogItem startItem, Date startDate, boolean testProducts, boolean setDuration) {

        AppLog.logInfoSource(JsCommandBuilder.class, "getDestinations");

        List<RouteStop> toVisitStops = new ArrayList();

        // favorites of type talk are visited
        List<Lecture> favList = RepositoryUtils.loadList(new FavouritesProvider(), ViewMode.LIST);
        Set companyIdSet = new HashSet();
        Company company;
        Appointment appointment;
        RouteStop routeStop;

        for (Lecture talk : favList) {
            String companyId = null;
            long durationMs;
            if (TimeSlotFinder.isSameDay(talk.getBeginDate(), startDate)) {
                if (talk instanceof PrivateTalk) {
                    company = findCompanyForTalk((PrivateTalk) talk);
                    if (company != null) {
                        companyIdSet.add(company.getId());
                        companyId = lookupTalkCompanyId(company);
                        routeStop = new RouteStop(talk.getId(), RouteNode.NodeType.PRIVATE_TALK, companyId);
                        routeStop.setPriority(1000);
                        durationMs = talk.getEndDate().getTime() - talk.getBeginDate().getTime();
                        // Duration is converted to whole minutes, rounded up: 45 min 30 s is
                        // 2,730,000 ms, which is 45,500 after dividing by 60 and 45.5 after
                        // dividing by 1000, so the ceiling is 46.
                        routeStop.setDurationMin((int) Math.round(Math.ceil((durationMs / (double) 60) / 1000d)));
                        routeStop.setStartTime(talk.getBeginDate());
                        toVisitStops.add(routeStop);
                    }
                } else if (talk instanceof Appointment) {
                    appointment = (Appointment) talk;
                    if (appointment.getStatus() == Appointment.AppointmentStatus.MAStatusConfirmed) {
                        routeStop = new RouteStop(talk.getId(), RouteNode.NodeType.APPOINTMENT, null);
                        routeStop.setPriority(1000);
                        durationMs = talk.getEndDate().getTime() - talk.getBeginDate().getTime();
                        routeStop.setDurationMin((int) Math.round(Math.ceil((durationMs / (double) 60) / 1000d)));
                        routeStop.setStartTime(talk.getBeginDate());
                        toVisitStops.add(routeStop);
                    }
                } else {
                    // state bit 8 marks a completed favourite
                    Integer state = Integer.valueOf(SyncManager.getInstance().getStateOf(talk));
                    if ((state.intValue() & 8) == 0) {
                        companyId = lookupTalkCompanyId(talk);
                        routeStop = new RouteStop(talk.getId(), RouteNode.NodeType.TALK, companyId);
                        routeStop.setPriority(5);
                        durationMs = talk.getEndDate().getTime() - talk.getBeginDate().getTime();
                        int durationMin = (int) Math.round(Math.ceil((durationMs / (double) 60) / 1000d));
                        // Talks of two hours or more are sent with their end time instead of a
                        // duration.
                        if (durationMin >= 120) {
                            routeStop.setEndTime(talk.getEndDate());
                        } else {
                            routeStop.setDurationMin(durationMin);
                        }
                        routeStop.setStartTime(talk.getBeginDate());
                        toVisitStops.add(routeStop);
                    } else {
                        AppLog.logInfoSource(JsCommandBuilder.class, "skip talk " + talk.getTitle() + " fav state completed");
                    }
                }
            } else {
                AppLog.logInfoSource(JsCommandBuilder.class, "skip talk " + talk.getTitle() + " different start date");
            }
        }
        // companies with stands are visited
        List<Company> companyList = new CompanyQuery().load(ViewMode.LIST);
        for (Company company2 : companyList) {
            // Companies already added through a private talk are skipped here.
            if (companyIdSet.contains(company2.getId())) {
                AppLog.logInfoSource(JsCommandBuilder.class, "skip company " + company2.getName() + " name filter");
            } else {
                Integer state2 = Integer.valueOf(SyncManager.getInstance().getStateOf(company2));
                if ((state2.intValue() & 8) == 0) {
                    List standList = company2.loadRelated();
                    // A company with no related stands yields no stop and is not recorded in the
                    // set, so its products can still be added.
                    if (!standList.isEmpty()) {
                        Iterator it2 = standList.iterator();
                        while (it2.hasNext()) {
                            String standId = lookupCompanyId((Stand) it2.next());
                            toVisitStops.add(new RouteStop(company2.getId(), RouteNode.NodeType.COMPANY, standId));
                        }
                        companyIdSet.add(company2.getId());
                    }
                } else {
                    AppLog.logInfoSource(JsCommandBuilder.class, "skip company " + company2.getName() + " fav state completed");
                }
            }
        }
        // all products with stand
        if (testProducts) {
            List<ProductEntity> productList = RepositoryUtils.loadList(new ProductDetailQuery(), ViewMode.DETAIL);
            for (ProductEntity product : productList) {
                Integer state3 = SyncManager.getInstance().getStateOf(product);
                if ((state3.intValue() & 8) == 0) {
                    BaseEntity company3 = AssignmentRepository.findCompany(product.getCompanyId());
                    // Products whose company is unknown are kept, while products of a company
                    // already in the set are left out. A product with several stands yields one
                    // stop per stand.
                    if ((company3 == null) || (!companyIdSet.contains(company3.getId()))) {
                        for (Stand stand : (List<Stand>) product.getStands()) {
                            String companyId = lookupCompanyId(stand);
                            RouteStop routeStop2 = new RouteStop(product.getId(), RouteNode.NodeType.PRODUCT, companyId);
                            if (setDuration) {
                                // The product's duration is passed on only when setDuration is
                                // true; otherwise the stop carries no duration of its own.
                                routeStop2.setDurationMin(product.getDuration());
                            }
                            toVisitStops.add(routeStop2);
                        }
                    }
                }
            }
        }
        return toVisitStops;
    }

    /**
     * Collects the ids of nodes of the given type, routed nodes first and then infeasible ones;
     * duplicates are kept.
     */
    private static List collectStopIds(Route route, List infeasibleNodeList, RouteNode.NodeType type) {

        List<String> idList = new ArrayList();

        for (RouteNode routeNode : (List<RouteNode>) route.getNodes()) {
            if (routeNode.getType() == type) {
                idList.add(routeNode.getNodeId());
            }
        }
        if (infeasibleNodeList != null) {
            for (RouteNode item : (List<RouteNode>) infeasibleNodeList) {
                if (item.getType() == type) {
                    idList.add(item.getNodeId());
                }
            }
        }
        return idList;
    }

    /**
     * Returns the id of the first Answer loaded for the stand's id, or null when there is none.
     */
    private static String lookupCompanyId(Stand stand) {

        Answer answer = (Answer) RepositoryUtils.loadFirst(new AnswerQuery(stand.getId()), ViewMode.LIST);

        return (answer != null) ? answer.getId() : null;
    }

    /**
     * Goes through the first stand related to the item, and returns null when the item has no
     * stand.
     */
    private static String lookupTalkCompanyId(MultiValueItem forum) {

        Stand stand = (Stand) RepositoryUtils.loadFirst(new StandMapElementRelationQuery(forum), ViewMode.LIST);
        if (stand != null) {
            return lookupCompanyId(stand);
        } else {
            return null;
        }
    }

    /**
     * Looks in the map first and uses the repository as fallback; returns null when both miss.
     */
    private static ProductEntity findProduct(String id, Map productMap) {

        ProductEntity product = (ProductEntity) productMap.get(id);
        if (product == null) {
            product = AssignmentRepository.findProduct(id);
        }
        return product;
    }

    private static Stand findHall(RouteNode node) {

        return AssignmentRepository.findStand(node.getStandId());
    }

    /**
     * Returns "begin - end" in time format, or an empty string when either date is missing.
     */
    private static String formatTalkTimes(Lecture lecture) {

        String times = "";
        if ((lecture.getBeginDate() != null) && (lecture.getEndDate() != null)) {
            times = String.format("%s - %s", AppUtils.formatTime(lecture.getBeginDate()),
                    AppUtils.formatTime(lecture.getEndDate()));
        }
        return times;
    }

    /**
     * Appointment nodes are resolved as lectures. appendHall is called only for its hall header
     * and its label is not used; the entry carries the lecture's location label instead.
     */
    private static boolean appendAppointment(Context context, RouteNode node, boolean isInfeasible, StringBuilder sBuilder) {

        Lecture lecture = AssignmentRepository.findLecture(node.getNodeId());
        if (lecture == null) {
            return false;
        }

        String category = lecture.getCategory();
        String title = lecture.getTitleText();
        appendHall(lecture, node, isInfeasible, sBuilder);
        String location_page = lecture.getLocationLabel();

        String times = formatTalkTimes(lecture);

        // The infeasible flag is formatted as a bare true or false, which gives a JavaScript
        // boolean literal, while every other argument goes through quoteJs.
        sBuilder.append(String.format("addMatchmakingAppointment(%s, %s, %s, %s, %s, %s);",
                StringUtils.quoteJs(lecture.getId()),
                StringUtils.quoteJs(times),
                StringUtils.quoteJs(category),
                StringUtils.quoteJs(title),
                StringUtils.quoteJs(location_page),
                Boolean.valueOf(isInfeasible)
        ));
        return true;
    }

    private static boolean appendCompany(Context context, RouteNode node, boolean isInfeasible, StringBuilder sBuilder, Map companyMap) {

        Company company = findCompany(node.getNodeId(), companyMap);
        if (company == null) {
            return false;
        }

        String companyName = company.getName();
        String hallLabel = appendHall(company, node, isInfeasible, sBuilder);
        String times = formatTimeRange(context, node);

        String durationString = "";
        // A positive node count adds the route_tests plural, e.g. a count of 3 picks the form for
        // three; a count of zero leaves the string empty.
        if (node.getCount() > 0) {
            durationString = context.getResources().getQuantityString(R.plurals.route_tests, node.getCount(), node.getCount());
        }

        sBuilder.append(String.format("addCompany(%s, %s, %s, %s, %s, %s);",
                StringUtils.quoteJs(company.getId()),
                StringUtils.quoteJs(times),
                StringUtils.quoteJs(companyName),
                StringUtils.quoteJs(hallLabel),
                StringUtils.quoteJs(durationString),
                Boolean.valueOf(isInfeasible)
        ));
        return true;
    }

    private static boolean appendPrivateTalk(Context context, RouteNode node, boolean isInfeasible, StringBuilder sBuilder) {

        PrivateTalk talk = AssignmentRepository.findPrivateTalk(node.getNodeId());
        if (talk == null) {
            return false;
        }

        // A private talk whose company cannot be found still returns true, so it is left out of
        // the script without aborting it.
        Company company = findCompanyForTalk(talk);
        if (company != null) {
            String times = formatTalkTimes(talk);
            String hallLabel = appendHall(company, node, isInfeasible, sBuilder);
            // This is the same addTalk call used for public talks, but with the company id as its
            // second argument.
            sBuilder.append(String.format("addTalk(%s, %s, %s, %s, %s, %s);",
                    StringUtils.quoteJs(talk.getId()),
                    StringUtils.quoteJs(company.getId()),
                    StringUtils.quoteJs(times),
                    StringUtils.quoteJs(talk.getTitleText()),
                    StringUtils.quoteJs(hallLabel),
                    Boolean.valueOf(isInfeasible)
            ));
        }
        return true;
    }

    private static boolean appendProduct(Context context, RouteNode node, boolean isInfeasible, StringBuilder sBuilder, Map productMap) {

        ProductEntity product = findProduct(node.getNodeId(), productMap);
        if (product == null) {
            return false;
        }

        String productName = product.getName();
        String hallLabel = appendHall(product, node, isInfeasible, sBuilder);
        String times = formatTimeRange(context, node);

        String durationString = "";
        if (node.getCount() > 0) {
            durationString = context.getResources().getQuantityString(R.plurals.route_tests, node.getCount(), node.getCount());
        }

        sBuilder.append(String.format("addProduct(%s, %s, %s, %s, %s, %s);",
                StringUtils.quoteJs(product.getId()),
                StringUtils.quoteJs(times),
                StringUtils.quoteJs(productName),
                StringUtils.quoteJs(hallLabel),
                StringUtils.quoteJs(durationString),
                Boolean.valueOf(isInfeasible)
        ));
        return true;
    }

    private static Lecture findTalk(String id, Map talkMap) {
        Lecture lecture;

        lecture = (Lecture) talkMap.get(id);
        // A map miss is logged and retried through the repository by id.
        if (lecture == null) {
            AppLog.logInfo("talk not found: " + id);
            lecture = AssignmentRepository.findLectureById(id);
        }
        return lecture;
    }

    private static boolean appendTalk(Context context, RouteNode node, boolean isInfeasible, StringBuilder sBuilder,
                                      Map talkMap) {

        Lecture lecture = findTalk(node.getNodeId(), talkMap);
        if (lecture == null) {
            return false;
        }

        String title = lecture.getTitleText();
        String hallLabel = appendHall(lecture, node, isInfeasible, sBuilder);
        String times = formatTalkTimes(lecture);

        // Public talks pass an empty company id.
        sBuilder.append(String.format("addTalk(%s, %s, %s, %s, %s, %s);",
                StringUtils.quoteJs(lecture.getId()),
                StringUtils.quoteJs(""),
                StringUtils.quoteJs(times),
                StringUtils.quoteJs(title),
                StringUtils.quoteJs(hallLabel),
                Boolean.valueOf(isInfeasible)
        ));
        return true;
    }
}
