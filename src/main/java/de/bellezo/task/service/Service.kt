/*
 * Marker interface bounding which classes ServiceLocator can register and return.
 */
package de.bellezo.task.service

interface Service
