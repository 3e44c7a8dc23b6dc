// Stand-in for the host platform's project.
package com.intellij.openapi.project

interface Project
