package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * The tariff of a past order that the city no longer offers; the history names it.
 */
public class HistoryCrewType extends CrewType {
}
