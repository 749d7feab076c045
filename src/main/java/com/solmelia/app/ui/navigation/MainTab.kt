/*
 * Lists the five main tabs that MainTabCoordinator can request.
 */
package com.solmelia.app.ui.navigation

enum class MainTab { HOME, CLOUD, SCREEN_WALL, MALL, PROFILE }
