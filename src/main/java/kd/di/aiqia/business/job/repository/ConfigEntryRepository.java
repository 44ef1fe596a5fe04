/*
 * Looks up a configuration value by its code.
 */
package kd.di.aiqia.business.job.repository;

public interface ConfigEntryRepository {
    String queryEntry(String code);
}
