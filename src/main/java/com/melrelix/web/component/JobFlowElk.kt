/*
 * Draws a graph of jobs linked by their conditions in the browser, computing the layout on the
 * server with the ELK layered algorithm and driving a client-side object through queued JavaScript
 * calls. Setting data subscribes to job, status and selection changes, and selecting a job
 * rebuilds the inner Network by walking outward from that job before createNetwork sends the
 * nodes. The browser answers with a node event carrying measured sizes, which triggers
 * layoutNetwork to send positions and edge paths. Calls wait in a queue until the component is
 * active and has a UI, and the added, removed and selection listeners rebuild the graph under a
 * lock on network.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Geometry.Line
import com.melrelix.web.util.Geometry.Point
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.melrelix.web.util.addProperties
import com.melrelix.web.util.getPoint
import com.melrelix.web.util.getRectangle
import com.melrelix.web.util.getString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.hazelcast.core.EntryEvent
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.map.listener.EntryRemovedListener
import com.hazelcast.map.listener.EntryUpdatedListener
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import elemental.json.JsonObject as ElementalJsonObject
import kotlin.math.abs
import org.eclipse.elk.alg.layered.options.LayeredMetaDataProvider
import org.eclipse.elk.core.RecursiveGraphLayoutEngine
import org.eclipse.elk.core.data.LayoutMetaDataService
import org.eclipse.elk.core.options.CoreOptions
import org.eclipse.elk.core.util.BasicProgressMonitor
import org.eclipse.elk.core.util.Maybe
import org.eclipse.elk.graph.json.ElkGraphJson
import org.eclipse.elk.graph.json.JsonImporter

/**
 * Event names the client passes as the first argument of handleEvent; each selects one branch
 * there.
 */
private val NODE_EVENT = "node"
private val NETWORK_EVENT = "network"
private val VIEWPORT_EVENT = "viewport"
/**
 * Format string for each batch: %1$s is the container id and %2$s the joined statements, with
 * ${'$'} keeping a literal dollar sign inside the raw string. The script returns 1 when the
 * container element is not in the page yet, 0 when every statement ran and 2 when one threw, and
 * execute acts on that number.
 */
private val JAVASCRIPT_TEMPLATE = """if (document.getElementById('%1${'$'}s') == null) { return 1; } try { %2${'$'}s; return 0; } catch (e) { console.error(e); return 2; }"""

@Suppress("DuplicatedCode")
class JobFlowElk : Div() {

    /**
     * Callbacks for the owner: createNetwork and showAll report false, while the client's network
     * and viewport events forward their stale and resized flags.
     */
    interface Listener {
        fun network(stale: Boolean)
        fun viewport(resized: Boolean)
    }

    var listener: Listener? = null

    /**
     * Setting the data registers a fresh set of listeners on the new object; the status listener
     * asks for the entry value (true) because updateNode needs the new Status, while the other
     * listeners only read the key.
     */
    var data: NameData? = null
        set(value) {
            field = value
            value?.let { nameData ->
                nameData.addSelectListener { synchronized(network) { selectJob(it.name) } }
                nameData.jobs.addEntryListener(object : EntryAddedListener<Any, Any> {
                    override fun entryAdded(event: EntryEvent<Any, Any>) {
                        synchronized(network) { jobAdded(event.key as Name) }
                    }
                }, false)
                nameData.jobs.addEntryListener(object : EntryRemovedListener<Any, Any> {
                    override fun entryRemoved(event: EntryEvent<Any, Any>) {
                        synchronized(network) { jobDeleted(event.key as Name) }
                    }
                }, false)
                nameData.jobs.addEntryListener(object: EntryUpdatedListener<Any, Any> {
                    override fun entryUpdated(event: EntryEvent<Any, Any>) {
                        jobUpdated(event.key as Name)
                    }
                }, false)
                nameData.jobStatuses.addEntryListener(object : EntryUpdatedListener<Any, Any> {
                    override fun entryUpdated(event: EntryEvent<Any, Any>) {
                        network.updateNode(event.key as Name, event.value as Status)
                    }
                }, true)
                // Node(job) reads modes through this validator and falls back to DISABLED when it
                // is null.
                jobModeValidator = JobModeValidator.getInstance(nameData.connection.hazelcast)
            } ?: run {
                jobModeValidator = null
            }
        }
    /**
     * Both ids get the same generated value; networkInit assigns the client object to the
     * networkId identifier, and every queued call is prefixed with it.
     */
    private val networkId: String           // the name of the javascript network object
    private val containerId: String         // the id of the container div component (not the name of the network object)
    private val layoutEngine: RecursiveGraphLayoutEngine
    private val network: Network
    /**
     * Layout and runtime settings, read here and read again by updateConfigs at every
     * createNetwork, so a changed setting shows up on the next refresh.
     */
    private var runtimeMin: Long
    private var runtimeMax: Long
    private var runtimeScale: Int
    private var arrowSize: Double
    private var edgeRadius: Double
    private var edgeSpacing: Double
    private var nodeSpacing: Double
    private var edgeLayerSpacing: Double
    private var nodeLayerSpacing: Double
    private var layoutDirection: String
    private var jobModeValidator: JobModeValidator? = null
    /**
     * Refreshing redraws every node, so the runtimeScale property is added or dropped to match.
     */
    var showRuntime: Boolean = false
        set(value) {
            field = value
            network.refresh()
        }

    init {
        setSizeFull()
        UI.getCurrent().page.addJavaScript("js/JobFlowElk.js")
        // A setting stored as another type fails construction with a cast exception.
        this.runtimeMin = (Configs["melrelix.web.job.flow.runtime.min"] as Period).milliseconds
        this.runtimeMax = (Configs["melrelix.web.job.flow.runtime.max"] as Period).milliseconds
        this.runtimeScale = Configs["melrelix.web.job.flow.runtime.scale"] as Int
        this.arrowSize = Configs["melrelix.web.job.flow.arrow.size"] as Double
        this.edgeRadius = Configs["melrelix.web.job.flow.edge.radius"] as Double
        this.edgeSpacing = Configs["melrelix.web.job.flow.spacing.edge"] as Double
        this.nodeSpacing = Configs["melrelix.web.job.flow.spacing.node"] as Double
        this.edgeLayerSpacing = Configs["melrelix.web.job.flow.spacing.edge.layer"] as Double
        this.nodeLayerSpacing = Configs["melrelix.web.job.flow.spacing.node.layer"] as Double
        this.layoutDirection = Configs["melrelix.web.job.flow.direction"] as String
        // The bc_ prefix keeps the id valid as a JavaScript identifier and HTML id even when the
        // hex string from nextId starts with a digit.
        this.networkId = "bc_" + nextId()
        this.containerId = this.networkId
        setId(this.containerId)
        this.layoutEngine = RecursiveGraphLayoutEngine()
        // Network is created last because its init builds networkInit from networkId and
        // containerId, which must already be set.
        this.network = Network()
    }

    fun showAll() {
        network.showAll()
    }

    fun refresh() {
        network.refresh()
    }

    /**
     * An added job is drawn only if one of its condition or listener neighbours is already in the
     * graph; the whole graph is then rebuilt around the current selection.
     */
    private fun jobAdded(name: Name) {
        // if this node has been added to the network then ignore it
        // if the job for this node is not in a job chain of those jobs already
        // in the current network then ignore it
        if (network.hasNode(name)) {
            return
        }
        data?.jobs?.let { jobs ->
            jobs[name]?.let { job ->
                // if this job is connected to any job in the network then update the network
                val connected = getConnectedJobs(job).any { network.hasNode(it) }
                if (connected) {
                    reloadNetwork(name)
                }
            }
        }
    }

    private fun jobDeleted(name: Name) {
        // if this node exists in the current network then recreate the network
        if (network.hasNode(name)) {
            reloadNetwork(name)
        }
    }

    /**
     * Unlike jobAdded, an update also rebuilds when the job itself is already drawn, since its
     * edges come from its conditions.
     */
    private fun jobUpdated(name: Name) {
        data?.jobs?.let { jobs ->
            jobs[name]?.let { job ->
                var connected = network.hasNode(name)
                //  recreate the network if this node already exists in the current
                //  network or if this job is connected to any job in the network
                if (!connected) {
                    for (neighbour in getConnectedJobs(job)) {
                        if (network.hasNode(neighbour)) {
                            connected = true
                            break
                        }
                    }
                }
                if (connected) {
                    reloadNetwork(name)
                }
            }
        }
    }

    /**
     * Clearing first makes hasNode false in selectJob, forcing a full rebuild from the kept
     * selection, or from the changed job when nothing is selected. For example, with A selected
     * and a drawn job B changed, the graph is rebuilt from A and picks up B's new conditions.
     */
    private fun reloadNetwork(name: Name) {
        // reload the job chain
        val selected = network.selectedNode ?: name
        network.clear()
        selectJob(selected)
    }

    /**
     * A name passes when it is non-null and, if data is set, is a job the user can read; the !=
     * false tests let a null data through. A job already in the graph only moves the selection,
     * while any other job replaces the graph with the chain reachable from it.
     */
    private fun selectJob(name: Name?) {
        if (name != null && data?.isJob(name) != false && data?.canRead(name) != false) {
            if (!network.hasNode(name)) {
                data?.jobs?.let { jobs ->
                    jobs[name]?.let { job ->
                        network.clear()
                        addJob(job)
                        // Only nodes go out here; positions and edges follow once the browser
                        // reports the node sizes.
                        network.refresh()
                    }
                }
            }
            // Runs after the rebuild because clear resets selectedNode, so the select call is
            // queued behind the new nodes.
            network.selectNode(name)
        } else {
            // With nothing drawn there is nothing to deselect, so an empty graph is sent instead.
            if (!network.isEmpty()) {
                network.deselectNode()
            } else {
                network.refresh()
            }
        }
    }

    /**
     * Recursion stops at nodes already present, because addNode returns false for a known name, so
     * cyclic conditions end. Neighbours are expanded only when data is set and the user can read
     * this job; names not found in jobs become name-only placeholder nodes.
     */
    private fun addJob(job: Job?) {
        job ?: return
        if (network.addNode(job)) {

            // add any connected jobs if the user has read rights to this job
            if (data?.canRead(job.name) == true) {
                for (name in getConnectedJobs(job)) {
                    data?.jobs?.let { jobs ->
                        jobs[name]?.let { connectedJob ->
                            addJob(connectedJob)
                        } ?: run {
                            network.addNode(name)
                        }
                    } ?: run {
                        network.addNode(name)
                    }
                }
            }
        }
    }

    /**
     * Collects the job names in this job's conditions together with data.jobListeners for it; the
     * set keeps a name found in both only once.
     */
    private fun getConnectedJobs(job: Job): Set<Name> {
        val names = mutableSetOf<Name>()
        job.conditions.forEach { names += it.job }
        data?.let {
            names += it.jobListeners[job.name]
        }
        return names
    }

    /**
     * Vaadin's ClientCallable lets the browser script call this method on the server; every event
     * goes straight to the network.
     */
    @ClientCallable
    fun handleEvent(event: String, params: ElementalJsonObject) {
        network.handleEvent(event, params)
    }

    /**
     * The network only flushes JavaScript when the component is enabled, visible and attached;
     * switching active on sends whatever queued up meanwhile.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        network.active = enabled && isVisible && isAttached
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        network.active = visible && isEnabled && isAttached
    }

    /**
     * Holds the graph drawn for the current selection and the queue of JavaScript waiting to reach
     * the browser.
     */
    private inner class Network : NetworkObject() {
        /**
         * Keys are each object's generated id, which is what the client sends back in its events;
         * nodesByName serves lookups from job events.
         */
        val nodes = mutableMapOf<String, Node>()                // index of id to node object
        val nodesByName = mutableMapOf<Name, Node>()            // index of job name to node object
        val edges = mutableMapOf<String, Edge>()                // index of id to edge object
        var selectedNode: Name? = null
        /**
         * Becomes true after the first batch runs without error; until then clear queues
         * networkInit again, so the client object exists before any other call.
         */
        private var inited: Boolean = false
        var active: Boolean = false
            set(value) {
                field = value
                if (value) {
                    // execute any pending javascript
                    execute()
                }
            }
        /**
         * rememberImporter stores the importer used by toElk, and transferLayout on it later
         * writes the computed positions and edge sections back into the same JSON.
         */
        private val importerMaybe: Maybe<JsonImporter> = Maybe()
        private val networkInit: String
        private val javascriptQueue = ArrayDeque<String>()

        init {
            // Registers the core and layered option providers with ELK so the layered algorithm
            // and its options in asJson can be resolved.
            LayoutMetaDataService.getInstance().registerLayoutMetaDataProviders(CoreOptions(), LayeredMetaDataProvider())
            networkInit = "${networkId} = new BCjobFlowElk('${containerId}');"
            // The client object must be constructed before anything else, so its creation is the
            // first queued statement.
            javascriptQueue += networkInit
        }

        private fun updateConfigs() {
            runtimeMin = (Configs["melrelix.web.job.flow.runtime.min"] as Period).milliseconds
            runtimeMax = (Configs["melrelix.web.job.flow.runtime.max"] as Period).milliseconds
            runtimeScale = Configs["melrelix.web.job.flow.runtime.scale"] as Int
            arrowSize = Configs["melrelix.web.job.flow.arrow.size"] as Double
            edgeRadius = Configs["melrelix.web.job.flow.edge.radius"] as Double
            edgeSpacing = Configs["melrelix.web.job.flow.spacing.edge"] as Double
            nodeSpacing = Configs["melrelix.web.job.flow.spacing.node"] as Double
            edgeLayerSpacing = Configs["melrelix.web.job.flow.spacing.edge.layer"] as Double
            nodeLayerSpacing = Configs["melrelix.web.job.flow.spacing.node.layer"] as Double
            layoutDirection = Configs["melrelix.web.job.flow.direction"] as String
        }

        fun clear() {
            // Pending statements refer to the old graph, so they are dropped rather than sent.
            javascriptQueue.clear()
            if (!inited) {
                javascriptQueue += networkInit
            }
            nodes.clear()
            nodesByName.clear()
            edges.clear()
            selectedNode = null
            if (active) {
                execute()
            }
        }

        fun isEmpty(): Boolean = nodes.isEmpty()

        fun hasNode(name: Name) = nodesByName.containsKey(name)

        /**
         * Returns true only when the name was new; addJob uses this to stop its recursion.
         */
        fun addNode(job: Job): Boolean {
            val exists = nodesByName.containsKey(job.name)
            if (!exists) {
                addNode(Node(job))
            }
            return !exists
        }

        fun addNode(name: Name): Boolean {
            val exists = nodesByName.containsKey(name)
            if (!exists) {
                addNode(Node(name))
            }
            return !exists
        }

        private fun addNode(node: Node) {
            nodes[node.id] = node
            nodesByName[node.name] = node
            // Only nodes built from a Job carry edges, one per condition.
            node.edges.forEach { edges[it.id] = it }
        }

        fun removeNode(name: Name?): Boolean {
            val node = if (name != null) {
                nodesByName.remove(name)
            } else {
                null
            }
            node?.let {
                val nodeIds = JsonArray()
                nodes.remove(it.id)
                nodeIds.add(it.id)
                it.edges.forEach { edge -> nodeIds.add(edge.id) }
                execute("${networkId}.deleteElements(${nodeIds});")
            }
            return node != null
        }

        /**
         * Status changes for jobs not in the graph are ignored.
         */
        fun updateNode(name: Name, status: Status) {
            val node = nodesByName[name]
            node?.let {
                it.status = status
                execute("${networkId}.updateNodeStatus(${it.asDisplayJson()});")
            }
        }

        /**
         * Stores the name even when no node matches, and sends nothing when it is already
         * selected.
         */
        fun selectNode(name: Name?) {
            if (name == null) {
                deselectNode()
            } else if (name != selectedNode) {
                selectedNode = name
                val node = nodesByName[name]
                node?.let {
                    val nodeId = it.id
                    execute("${networkId}.selectNode('${nodeId}');")
                }
            }
        }

        fun deselectNode() {
            if (selectedNode != null) {
                selectedNode = null
                execute("${networkId}.selectNode('');")
            }
        }

        fun refresh() {
            createNetwork()
        }

        /**
         * Edges are not sent yet: this display JSON is built without ELK sections, so only the
         * nodes array is used and layout waits for the node event.
         */
        fun createNetwork() {
            updateConfigs()
            val graphJson = asDisplayJson()
            execute("${networkId}.createNetwork(${graphJson.getAsJsonArray("nodes")});")
            listener?.network(false)
            listener?.viewport(false)
        }

        fun layoutNetwork() {
            // Order matters: the JSON becomes an ELK graph and is laid out, then transferLayout
            // writes the results back into graphJson, which asDisplayJson reads for positions and
            // sections. Node sizes set from the created event are in this JSON, so ELK places
            // boxes of the size the browser measured.
            val graphJson = asJson()
            val graph = ElkGraphJson.forGraph(graphJson).rememberImporter(importerMaybe).toElk()
            layoutEngine.layout(graph, BasicProgressMonitor())
            importerMaybe.get().transferLayout(graph)
            val updatedGraphJson = asDisplayJson(graphJson)
            execute("${networkId}.layoutNetwork(${updatedGraphJson.get("nodes")}, ${updatedGraphJson.get("edges")});")
        }

        fun showAll() {
            execute("${networkId}.resetViewport();")
            listener?.viewport(false)
        }

        fun handleEvent(event: String, params: ElementalJsonObject) {
            when (event) {
                NODE_EVENT -> {
                    // The created list carries each drawn node's measured width and height; ids
                    // not in the graph are skipped, then the graph is laid out once for the whole
                    // batch.
                    if (params.hasKey("created")) {
                        val array = params.getArray("created")
                        for (i in 0 until array.length()) {
                            val obj = array.getObject(i)
                            val id = obj.getString("id")
                            id?.let {
                                nodes[it]?.setSize(obj.getNumber("width"), obj.getNumber("height"))
                            }
                        }
                        layoutNetwork()
                    } else if (params.hasKey("selected")) {
                        val node = nodes[params.getString("selected")]
                        node?.let {
                            val name = it.name
                            data?.select(name)
                        }
                    }
                }
                VIEWPORT_EVENT -> {
                    if (params.hasKey("resized")) {
                        listener?.viewport(params.getBoolean("resized"))
                    }
                }
                NETWORK_EVENT -> {
                    if (params.hasKey("stale")) {
                        listener?.network(params.getBoolean("stale"))
                    }
                }
                else -> {
                    logger.error("unexpected event received: ${event} - ${params}")
                }
            }
        }

        /**
         * Builds ELK JSON in which a node's id is its job name, so edge sources and targets, which
         * are names, match it, while _id carries the generated id used to map results back. Nodes
         * and edges are sorted so the same graph always gives the same input order, which
         * PREFER_NODES asks ELK to respect.
         */
        override fun asJson(): JsonObject {
            val graphJson = JsonObject()
            graphJson.addProperty("id", id)

            val layoutOptions = JsonObject()
            layoutOptions.addProperty("elk.algorithm", "layered")
            layoutOptions.addProperty("elk.direction", layoutDirection.uppercase())
            layoutOptions.addProperty("spacing.edgeNode", edgeSpacing)
            layoutOptions.addProperty("spacing.edgeNodeBetweenLayers", edgeLayerSpacing)
            layoutOptions.addProperty("spacing.nodeNode", nodeSpacing)
            layoutOptions.addProperty("spacing.nodeNodeBetweenLayers", nodeLayerSpacing)
            layoutOptions.addProperty("considerModelOrder.strategy", "PREFER_NODES")

            graphJson.add("layoutOptions", layoutOptions)

            val childArray = JsonArray()
            nodes.values.sorted().forEach { childArray.add(it.asJson()) }
            graphJson.add("children", childArray)

            val edgeArray = JsonArray()
            edges.values.sorted().forEach { edgeArray.add(it.asJson()) }
            graphJson.add("edges", edgeArray)

            return graphJson
        }

        override fun asDisplayJson(graphJson: JsonObject): JsonObject {
            val renderJson = JsonObject()

            val size = JsonObject()
            size.addProperties(graphJson, "x", "y", "width", "height")
            renderJson.add("size", size)

            val nodeArray = JsonArray()
            // Each ELK child is matched back to its node through _id; unknown ids are dropped.
            graphJson.getAsJsonArray("children").forEach {
                val nodeObj = it.asJsonObject
                val node = nodes[nodeObj.getString("_id")]
                node?.let { nodeArray.add(it.asDisplayJson(nodeObj)) }
            }
            renderJson.add("nodes", nodeArray)

            val edgeArray = JsonArray()
            graphJson.getAsJsonArray("edges").forEach {
                val edgeObj = it.asJsonObject
                // Edges are matched by generated id, which is what Edge.asJson writes as the ELK
                // edge id.
                val edge = edges[edgeObj.getString("id")]
                edge?.let { edgeArray.add(it.asDisplayJson(edgeObj)) } ?: run {
                    Localise.logError(logger, "could not find edge: %1\$s", edgeObj.getString("id"))
                }
            }
            renderJson.add("edges", edgeArray)

            return renderJson
        }

        /**
         * Holding the queue lock, appends the statement, then sends the whole queue as one batch
         * if the network is active, the queue is not empty and the component has a UI; otherwise
         * the statements wait for a later call.
         */
        private fun execute(javascript: String? = null) {
            synchronized(javascriptQueue) {
                javascript?.let {
                    javascriptQueue += it
                }
                if (active && javascriptQueue.isNotEmpty() && ui.isPresent) {
                    val javascripts = javascriptQueue.toList()
                    javascriptQueue.clear()
                    execute(javascripts)
                }
            }
        }

        private fun execute(javascript: List<String>) {
            // All statements share one try block, so the first that throws skips the rest of the
            // batch and returns 2; that batch is not queued again.
            val js = String.format(JAVASCRIPT_TEMPLATE, containerId, javascript.joinToString("\n"))

            Localise.logDebug(logger, "executing: %1\$s", js)

            access {
                element.executeJs(js).then {
                    when (it.asNumber().toInt()) {

                        // all done ok
                        0 -> {
                            inited = true
                        }

                        // container not attached yet
                        1 ->  {
                            Localise.logDebug(logger, "container %1\$s does not exist yet", containerId)
                            // Puts the batch back at the head of the queue so it runs before later
                            // statements on the next flush.
                            javascriptQueue.addAll(0, javascript)
                        }

                        // exception
                        2 ->  {
                            Localise.logError(logger, "unexpected exception executing - %1\$s", js)
                        }

                        else -> {
                            Localise.logError(logger, "unexpected result (%1\$s) executing - %2\$s", it, js)
                        }
                    }
                }
            }
        }
    }

    /**
     * Base for nodes, edges and the graph itself; each gets a generated id. The base equals
     * compares JSON output, but Node and Edge replace both equals and hashCode with name-based
     * versions.
     */
    private abstract class NetworkObject {
        val id: String = "bc_" + nextId()

        abstract fun asJson(): JsonObject
        /**
         * The default lets callers without layout results build display JSON straight from asJson.
         */
        abstract fun asDisplayJson(graphJson: JsonObject = asJson()): JsonObject

        override fun toString(): String {
            return asJson().toString()
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other !is NetworkObject -> false
                else -> asJson() == other.asJson()
            }
        }
    }

    /**
     * Equality, hash and order all go by job name, so a set holds at most one node per name, and a
     * null other is compared against Name.ROOT.
     */
    private inner class Node : NetworkObject, Comparable<Node?> {
        val name: Name
        val label: String
        var exists = true
        var mode: Job.Mode? = null
        var status: Status? = null
        var hasCalendar: Boolean = false
        var hasSchedule: Boolean = false
        val edges = mutableSetOf<Edge>()
        /**
         * Zero until the browser reports the drawn size in a created event.
         */
        var width: Number = 0.0f
        var height: Number = 0.0f

        constructor(job: Job) : super() {
            name = job.name
            label = name.name
            // Falls back to DISABLED when there is no validator or it has no mode for this name.
            mode = jobModeValidator?.getMode(name)?.mode ?: Job.Mode.DISABLED
            status = data?.getStatus(name)
            if (job.hasCalendar()) hasCalendar = true
            if (job.hasSchedule()) hasSchedule = true
            // One edge per condition, from the condition's job to this job.
            job.conditions.forEach { edges += Edge(name, it) }
        }

        /**
         * Builds a placeholder for a name that has no Job object here. Plain names show just their
         * name and a root-group wildcard its full text; other wildcards are prefixed with their
         * group, in full for the root group and by name otherwise.
         */
        constructor(name: Name) : super() {
            this.name = name
            label = if (!name.isWildcard) {
                name.name
            } else if (name.isRootGroup) {
                name.toString()
            } else {
                val group = name.group
                if (group.isRootGroup) {
                    "${group}/${name.name}"
                } else {
                    "${group.name}/${name.name}"
                }
            }
            // Wildcards always count as existing; other names only if data knows them as jobs.
            exists = (data?.isJob(name) == true) || name.isWildcard
        }

        fun setSize(aWidth: Number, aHeight: Number) {
            width = aWidth
            height = aHeight
        }

        override fun asJson(): JsonObject {
            val json = JsonObject()
            json.addProperty("_id", id)
            json.addProperty("id", name.toString())
            json.addProperty("width", width)
            json.addProperty("height", height)
            return json
        }

        override fun asDisplayJson(graphJson: JsonObject): JsonObject {
            val json = JsonObject()
            json.addProperty("id", id)
            json.addProperty("name", name.toString())
            json.addProperty("label", label)
            json.addProperty("exists", exists)
            // Placeholder nodes leave mode null, which goes out as the text "null".
            json.addProperty("mode", mode.toString().lowercase())
            // A missing status, or a missing state or result within it, is sent as UNKNOWN.
            val state = status?.state ?: Status.State.UNKNOWN
            json.addProperty("isActive", state.isActive)
            json.addProperty("state", state.toString().lowercase())
            json.addProperty("result", (status?.result ?: Status.Result.UNKNOWN).toString().lowercase())
            json.addProperty("hasCalendar", hasCalendar)
            json.addProperty("hasSchedule", hasSchedule)
            val size = graphJson.getRectangle(5)
            json.addProperty("x", size.x)
            json.addProperty("y", size.y)
            json.addProperty("width", size.width)
            json.addProperty("height", size.height)
            val runtime = status?.runTime ?: 0L
            json.addProperty("runtime", runtime)
            if (showRuntime) {
                // With runtimeMin 1000 ms, runtimeMax 10000 ms and runtimeScale 10, a runtime of
                // 5500 ms gives (5500 - 1000) / 9000 * 10 = 5. Anything at or below 1000 ms
                // gives 0, anything above 10000 ms gives 10, and a runtime of 0 gives 1.0.
                val scaledRuntime = if (runtime > 0) {
                    val scale = runtime.coerceIn(runtimeMin, runtimeMax) - runtimeMin
                    scale.toFloat() / (runtimeMax - runtimeMin).coerceAtLeast(1) * runtimeScale.toFloat()
                } else {
                    1.0
                }
                json.addProperty("runtimeScale", scaledRuntime)
            }
            val titleLines = mutableListOf<String>()
            titleLines += name.toString()
            // The title text is the name, plus a formatted runtime line only when a positive
            // runtime is known.
            if (runtime > 0) {
                titleLines += Intl.format("Runtime: %1\$s", TimeUtils.formatDuration(runtime, true))
            }
            json.addProperty("title", titleLines.joinToString("\n"))
            return json
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other !is Node -> false
                else -> compareTo(other) == 0
            }
        }

        override fun compareTo(other: Node?): Int {
            return name.compareTo(other?.name ?: Name.ROOT)
        }
    }

    /**
     * Each condition becomes one edge from the job named in the condition to the job that owns it.
     */
    private inner class Edge(val name: Name, val condition: Condition): NetworkObject(), Comparable<Edge?> {

        override fun asJson(): JsonObject {
            val json = JsonObject()
            json.addProperty("id", id)

            // sources and targets use job names, matching the id given to nodes in Node.asJson.
            val jsonSources = JsonArray()
            jsonSources.add(condition.job.toString())
            json.add("sources", jsonSources)

            val jsonTargets = JsonArray()
            jsonTargets.add(name.toString())
            json.add("targets", jsonTargets)
            return json
        }

        override fun asDisplayJson(graphJson: JsonObject): JsonObject {
            val json = JsonObject()
            json.addProperty("id", id)
            json.addProperty("source", condition.job.toString())
            json.addProperty("target", name.toString())

            json.addProperty("type", condition.type.toString().lowercase())
            condition.result?.let { json.addProperty("result", it.toString().lowercase()) }
            condition.state?.let { json.addProperty("state", it.toString().lowercase()) }

            val points = mutableListOf<Point>()

            if (graphJson.has("sections")) {
                // Only the first section is read: the lambda's last expression is points.add,
                // which returns true, so first stops there.
                graphJson.getAsJsonArray("sections").first { element ->
                    val section = element.asJsonObject
                    val startPoint = section.getAsJsonObject("startPoint")
                    points += startPoint.getPoint(5)
                    val bendPoints = section.getAsJsonArray("bendPoints")
                    bendPoints?.let {
                        it.forEach { point -> points += point.asJsonObject.getPoint(5) }
                    }
                    val endPoint = section.getAsJsonObject("endPoint")
                    points.add(endPoint.getPoint(5))
                }
            }

            /*
                Move the start and end of any lines that meet at bend points
                by the radius of the curve so that the curve hooks onto the lines.
             */
            val pathElements = mutableListOf<String>()
            // No sections, as in createNetwork before layout, leaves the path empty; two points
            // give one straight line.
            when (points.size) {
                0 -> {
                    // ignored!
                }
                1 -> {
                    logger.error("insufficient number of points on edge between ${condition.job} and ${name}")
                    logger.error(graphJson)
                }
                2 -> {
                    val point0 = points[0]
                    val point1 = points[1]
                    pathElements += "M ${point0.x} ${point0.y} L ${point1.x} ${point1.y}"
                }
                else -> {
                    // Each bend is drawn as a line to point2, the incoming segment's end pulled
                    // back by edgeRadius, then a quadratic curve with the bend as control point to
                    // point3, the outgoing segment's start pushed forward by edgeRadius. When
                    // either shift leaves the point where it was, that bend falls back to a
                    // straight line to the bend point.
                    var point0 = points[0]
                    pathElements += "M ${point0.x} ${point0.y}"
                    var point1 = point0
                    var point2: Point? = null
                    var point3: Point? = null
                    for (i in 1 until points.size) {
                        point1 = points[i]
                        val line = Line(point0.copy(), point1.copy())
                        if (point2 != null) {
                            line.moveStart(edgeRadius)
                            if (line.start != point0) {
                                point3 = line.start
                            } else {
                                point3 = null
                            }
                        }
                        if (point2 != null && point3 != null) {
                            pathElements += "L ${point2.x} ${point2.y}"
                            pathElements += "Q ${point0.x} ${point0.y} ${point3.x} ${point3.y}"
                        } else if (i > 1) {
                            pathElements += "L ${point0.x} ${point0.y}"
                        }

                        if (i+1 < points.size) {
                            line.moveEnd(-edgeRadius)
                            if (line.end != point1) {
                                point2 = line.end
                            } else {
                                point2 = null
                            }
                        }
                        point0 = point1
                    }
                    // The last point is always reached with a straight line.
                    pathElements += "L ${point1.x} ${point1.y}"
                }
            }

            json.addProperty("path", pathElements.joinToString(" "))

            // determine the arrow

            if (points.size > 1) {
                // Uses the final segment: removeLast takes the end point and last then gives the
                // point before it.
                val point1 = points.removeLast()
                val point2 = points.last()
                val arrowStart = point1.copy()
                val arrowEnd = point1.copy()
                // The arrowhead is two arms of arrowSize either side of the end point, set back
                // along the axis the segment mostly follows. For an end at (100,200) reached from
                // (100,150) with arrowSize 5, dx 0 < dy 50 picks the vertical branch and gives M
                // 95 195 L 100 200 L 105 195.
                val dx = abs(point2.x - point1.x)
                val dy = abs(point2.y - point1.y)
                if (dx < dy) {
                    // approach is vertical
                    arrowStart.x -= arrowSize
                    arrowEnd.x += arrowSize
                    if (point2.y < point1.y) {
                        // approach is from above
                        arrowStart.y -= arrowSize
                        arrowEnd.y -= arrowSize
                    } else {
                        // approach is from below
                        arrowStart.y += arrowSize
                        arrowEnd.y += arrowSize
                    }
                } else {
                    // approach is horizontal
                    arrowStart.y -= arrowSize
                    arrowEnd.y += arrowSize
                    if (point2.x < point1.x) {
                        // approach is from left
                        arrowStart.x -= arrowSize
                        arrowEnd.x -= arrowSize
                    } else {
                        // approach is from right
                        arrowStart.x += arrowSize
                        arrowEnd.x += arrowSize
                    }
                }

                // pathElements is reused, so it is cleared after the edge path has been stored.
                pathElements.clear()
                pathElements += "M ${arrowStart.x} ${arrowStart.y}"
                pathElements += "L ${point1.x} ${point1.y}"
                pathElements += "L ${arrowEnd.x} ${arrowEnd.y}"
                json.addProperty("arrow", pathElements.joinToString(" "))
            }

            return json
        }

        /**
         * The hash uses the target name and the condition's text, while equals and order compare
         * the condition first and then the target; a null other makes this edge compare greater.
         */
        override fun hashCode(): Int {
            return "$name $condition".hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other !is Edge -> false
                else -> compareTo(other) == 0
            }
        }

        override fun compareTo(other: Edge?): Int {
            other?.let {
                val conditionOrder = condition.compareTo(it.condition)
                return if (conditionOrder != 0) {
                    conditionOrder
                } else {
                    name.compareTo(it.name)
                }
            } ?: run {
                return 1
            }
        }
    }

    companion object {
        private val logger = LogUtils.getLogger(JobFlowElk::class.java)
        /**
         * Hex form of System.nanoTime, used for element and object ids.
         */
        fun nextId(): String = System.nanoTime().toString(16)
    }
}
