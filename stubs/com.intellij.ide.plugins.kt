// Stand-in for the host IDE's plug-in loader (com.intellij.ide.plugins): reads META-INF/plugin.xml, makes what it
// registers, and `main`, the host's part that starts the plug-in on a project folder.
@file:JvmName("HostMain")
package com.intellij.ide.plugins

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

object PluginRegistry {
    class Registration(val kind: String, val name: String, val attributes: Map<String, String>)

    private val serviceTags = mapOf("applicationService" to "app", "projectService" to "project")
    private val extensionInstances = ConcurrentHashMap<String, List<Any>>()

    val registrations: List<Registration> by lazy { read() }

    private fun read(): List<Registration> {
        val stream = PluginRegistry::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: return emptyList()
        val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
        val result = ArrayList<Registration>()
        for (section in root.childElements()) {
            val namespace = section.getAttribute("defaultExtensionNs")
            for (item in section.childElements()) {
                val attributes = item.attributes.let { map -> (0 until map.length).associate { map.item(it).nodeName to map.item(it).nodeValue } }
                when {
                    // Only direct children of the actions section are read, so an action nested
                    // inside a group is not registered here, unlike in the host, which also
                    // registers the actions of nested groups.
                    section.tagName == "actions" -> result.add(Registration("action", attributes.getValue("id"), attributes))
                    section.tagName == "extensionPoints" -> result.add(Registration("extensionPoint", attributes.getValue("qualifiedName"), attributes))
                    item.tagName in serviceTags -> {
                        val level = serviceTags.getValue(item.tagName).let { if (attributes.containsKey("client")) "${it}Client" else it }
                        result.add(Registration("service:$level", attributes["serviceInterface"] ?: attributes.getValue("serviceImplementation"), attributes))
                    }
                    else -> result.add(Registration("extension", "$namespace.${item.tagName}", attributes))
                }
            }
        }
        return result
    }

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    fun serviceImplementation(level: String, serviceClass: Class<*>): String? =
        registrations.firstOrNull { it.kind == "service:$level" && it.name == serviceClass.name }?.attributes?.get("serviceImplementation")

    fun extensions(name: String): List<Any> = extensionInstances.computeIfAbsent(name) {
        // A project-area point gives an empty list from this call, while the host serves such
        // extensions from each project's own area; here only the two-argument call below makes
        // them.
        if (isProjectArea(name)) return@computeIfAbsent emptyList()
        registrations.filter { it.kind == "extension" && it.name == name }
            .mapNotNull { instantiateLogged(it.attributes["implementation"] ?: it.attributes.getValue("instance"), null) }
    }

    private val areaExtensions = ConcurrentHashMap<Pair<String, Any>, List<Any>>()

    /** The extensions of a project-area point are made for each project, which their constructors may take. */
    fun extensions(name: String, owner: Any): List<Any> = areaExtensions.computeIfAbsent(name to owner) {
        registrations.filter { it.kind == "extension" && it.name == name }
            .mapNotNull { instantiateLogged(it.attributes.getValue("implementation"), owner) }
    }

    private fun isProjectArea(name: String) =
        registrations.any { it.kind == "extensionPoint" && it.name == name && it.attributes["area"] == "IDEA_PROJECT" }

    /** An extension that can't be made is logged and left out, as the host does. */
    private fun instantiateLogged(className: String, owner: Any?): Any? = try {
        instantiate(className, owner)
    } catch (e: Throwable) {
        // The failure is printed to standard error here, whereas the host reports it through its
        // logger.
        System.err.println("ERROR - $className can't be made: $e")
        null
    }

    /** Makes an instance with its no-argument constructor or the one that takes its owner; a Kotlin object is taken as it is. */
    fun instantiate(className: String, owner: Any?): Any {
        val type = Class.forName(className, true, PluginRegistry::class.java.classLoader)
        type.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == type }?.let { return it.get(null) }
        val constructor = type.declaredConstructors.firstOrNull { c ->
            c.parameterCount == 0 || (owner != null && c.parameterCount == 1 && c.parameterTypes[0].isInstance(owner))
        } ?: error("No constructor of $className takes ${owner?.javaClass?.name}")
        constructor.isAccessible = true
        return if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(owner)
    }

    fun registerActions() {
        for (registration in registrations.filter { it.kind == "action" }) {
            val action = instantiateLogged(registration.attributes.getValue("class"), null) ?: continue
            ActionManager.getInstance().registerAction(registration.name, action as AnAction)
        }
    }
}

/** The host's part: registers the plug-in's items, opens the project folder, runs the project activities, and exits. */
fun main(args: Array<String>) {
    val project = ProjectManager.getInstance().openProject(Project(java.io.File(args.firstOrNull() ?: ".").absolutePath))
    PluginRegistry.registerActions()
    for (registration in PluginRegistry.registrations) {
        if (registration.kind == "extension") PluginRegistry.extensions(registration.name)
        println("${registration.kind} ${registration.name}")
    }
    for (activity in PluginRegistry.extensions("com.intellij.postStartupActivity")) {
        try {
            runBlocking { (activity as ProjectActivity).execute(project) }
        } catch (e: Throwable) {
            System.err.println("ERROR - project activity ${activity.javaClass.name} failed: $e")
        }
    }
    println("project ${project.name} opened")
}
