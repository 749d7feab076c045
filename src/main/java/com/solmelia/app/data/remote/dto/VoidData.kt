/*
 * Empty type with no members, usable as a payload type where a response carries no data.
 */
package com.solmelia.app.data.remote.dto

class VoidData
