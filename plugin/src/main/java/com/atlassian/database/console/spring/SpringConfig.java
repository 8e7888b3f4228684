/*
 * Wires the database console's Spring context inside an Atlassian host product. Four services
 * (application properties, transactional executor factory, transaction template, user manager) are
 * imported from OSGi. One bean named achooExecutor and one named achooConnectionProvider are then
 * chosen per product through the @Conditional product checks. Executors decide how a Runnable is
 * run: inside the product's transaction support, directly, or not at all. Providers supply the
 * database connection, or null where a product has none. HackedWebServletCommon receives whichever
 * provider the running product's condition registered, and product-specific classes are loaded by
 * name, so each is resolved only when its product's bean method runs.
 */
package com.atlassian.database.console.spring;

import com.atlassian.database.console.HackedWebServletCommon;
import com.atlassian.database.console.connection.context.AchooExecutor;
import com.atlassian.database.console.connection.context.BambooAchooExecutor;
import com.atlassian.database.console.connection.context.ConfluenceAchooExecutor;
import com.atlassian.database.console.connection.context.CrowdAchooExecutor;
import com.atlassian.database.console.connection.provider.AchooConnectionProvider;
import com.atlassian.database.console.connection.provider.ConfluenceConnectionProvider;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.BambooOnly;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.BitbucketOnly;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.ConfluenceOnly;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.CrowdOnly;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.FecruOnly;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.JiraOnly;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.RefappOnly;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringConfig {

    @Bean
    public ApplicationProperties applicationProperties() {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public TransactionalExecutorFactory transactionalExecutorFactory() {
        return OsgiServices.importOsgiService(TransactionalExecutorFactory.class);
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        return OsgiServices.importOsgiService(TransactionTemplate.class);
    }

    @Bean
    public UserManager userManager() {
        return OsgiServices.importOsgiService(UserManager.class);
    }

    /**
     * Spring injects AchooConnectionProvider by type, so exactly one provider bean must be
     * registered; the shared bean name and the product conditions below decide which one that is.
     */
    @Bean
    public HackedWebServletCommon hackedWebServletCommon(final AchooConnectionProvider achooConnectionProvider,
                                                         final ApplicationProperties applicationProperties) {
        return new HackedWebServletCommon(achooConnectionProvider, applicationProperties);
    }

    // below are the implementations or non-implementations of a transactional context for each product



    // executors
    @Bean(name = "achooExecutor")
    @Conditional(BambooOnly.class)
    public AchooExecutor bambooAchooExecutor(final TransactionTemplate transactionTemplate) {
        // Bamboo wraps runs with the imported TransactionTemplate only.
        return new BambooAchooExecutor(transactionTemplate);
    }

    @Bean(name = "achooExecutor")
    @Conditional(BitbucketOnly.class)
    public AchooExecutor bitbucketAchooExecutor() {
        // no-op: the runnable is not executed
        return runnable -> {};
    }

    @Bean(name = "achooExecutor")
    @Conditional(ConfluenceOnly.class)
    public AchooExecutor confluenceAchooExecutor(final TransactionalExecutorFactory transactionalExecutorFactory,
                                                 final TransactionTemplate transactionTemplate) {
        // createExecutor is called once, at bean creation, so every run through this bean shares
        // the same TransactionalExecutor.
        final TransactionalExecutor transactionalExecutor = transactionalExecutorFactory.createExecutor();
        return new ConfluenceAchooExecutor(transactionalExecutor, transactionTemplate);
    }

    @Bean(name = "achooExecutor")
    @Conditional(CrowdOnly.class)
    public AchooExecutor crowdAchooExecutor() {
        // Crowd's executor takes no imported service.
        return new CrowdAchooExecutor();
    }

    @Bean(name = "achooExecutor")
    @Conditional(FecruOnly.class)
    public AchooExecutor feCruAchooExecutor() {
        // no-op: the runnable is not executed
        return runnable -> {};
    }

    @Bean(name = "achooExecutor")
    @Conditional(JiraOnly.class)
    public AchooExecutor jiraAchooExecutor() throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, InstantiationException, IllegalAccessException {
        // Loading the Jira type by name means it is resolved only when this method runs, which
        // happens only under the Jira condition.
        final Class<?> dbClass = Class.forName("com.atlassian.jira.database.DatabaseAccessor");
        final Object db = OsgiServices.importOsgiService(dbClass);
        final Class<?> jiraAchooExecutorClass = Class.forName("com.atlassian.database"
                + ".console.connection.context.JiraAchooExecutor");
        // The constructor must be declared with exactly the DatabaseAccessor parameter type; a
        // missing class or constructor throws here, so bean creation fails and the context cannot
        // start.
        final Constructor<?> constructor = jiraAchooExecutorClass.getDeclaredConstructor(dbClass);

        // An exception thrown inside the constructor arrives wrapped in InvocationTargetException;
        // the cast throws ClassCastException if the loaded class does not implement AchooExecutor.
        return (AchooExecutor) constructor.newInstance(db);
    }

    @Bean(name = "achooExecutor")
    @Conditional(RefappOnly.class)
    public AchooExecutor refappAchooExecutor() {
        // Runs the runnable directly on the calling thread, with no transaction around it.
        return Runnable::run;
    }

    // connection providers
    @Bean(name = "achooConnectionProvider")
    @Conditional(BambooOnly.class)
    public AchooConnectionProvider bambooAchooConnectionProvider() throws Exception {
        // Bamboo's plugin session factory is imported as an OSGi service and handed to
        // BambooConnectionProvider, both loaded by name so no Bamboo type appears in this class's
        // signatures.
        final Class<?> pluginHibernateSessionFactoryClass = Class.forName("com.atlassian.bamboo.persistence3.PluginHibernateSessionFactory");
        final Object pluginHibernateSessionFactory = OsgiServices.importOsgiService(pluginHibernateSessionFactoryClass);
        final Class<?> achooConnectionProviderClass = Class.forName("com.atlassian.database"
                + ".console.connection.provider.BambooConnectionProvider");
        // The constructor is looked up by the exact session factory class loaded above; the
        // resulting provider is cast to AchooConnectionProvider.
        final Constructor<?> constructor = achooConnectionProviderClass.getDeclaredConstructor(pluginHibernateSessionFactoryClass);

        return (AchooConnectionProvider) constructor.newInstance(pluginHibernateSessionFactory);
    }

    @Bean(name = "achooConnectionProvider")
    @Conditional(BitbucketOnly.class)
    public AchooConnectionProvider bitbucketAchooConnectionProvider() {
        // provides no connection
        return () -> null;
    }

    @Bean(name = "achooConnectionProvider")
    @Conditional(ConfluenceOnly.class)
    public AchooConnectionProvider confluenceAchooConnectionProvider() {
        // Confluence builds its provider directly, with no imported service.
        return new ConfluenceConnectionProvider();
    }

    @Bean(name = "achooConnectionProvider")
    @Conditional(CrowdOnly.class)
    public AchooConnectionProvider crowdConnectionProvider() throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, InstantiationException, IllegalAccessException {
        // Crowd supplies its connections through the Active Objects DataSourceProvider service,
        // which is passed into CrowdConnectionProvider's constructor.
        final Class<?> dataSourceProviderClass = Class.forName("com.atlassian.activeobjects.spi.DataSourceProvider");
        final Object dataSourceProvider = OsgiServices.importOsgiService(dataSourceProviderClass);

        final Class<?> achooConnectionProviderClass = Class.forName("com.atlassian.database.console.connection.provider.CrowdConnectionProvider");
        final Constructor<?> constructor = achooConnectionProviderClass.getDeclaredConstructor(dataSourceProviderClass);

        return (AchooConnectionProvider) constructor.newInstance(dataSourceProvider);
    }

    @Bean(name = "achooConnectionProvider")
    @Conditional(FecruOnly.class)
    public AchooConnectionProvider feCruAchooConnectionProvider() {
        // provides no connection
        return () -> null;
    }

    @Bean(name = "achooConnectionProvider")
    @Conditional(JiraOnly.class)
    public AchooConnectionProvider jiraConnectionProvider() throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        // Jira reuses the Confluence provider class, loaded here by name rather than constructed
        // directly as in the Confluence bean.
        final Class<?> achooConnectionProviderClass = Class.forName("com.atlassian.database"
                + ".console.connection.provider.ConfluenceConnectionProvider");

        // Class.newInstance needs an accessible no-argument constructor and rethrows anything that
        // constructor throws, checked exceptions included, without wrapping.
        return (AchooConnectionProvider) achooConnectionProviderClass.newInstance();
    }

    @Bean(name = "achooConnectionProvider")
    @Conditional(RefappOnly.class)
    public AchooConnectionProvider refappAchooConnectionProvider() throws Exception {
        // The refapp's own ConnectionProvider service is imported and wrapped by
        // RefAppConnectionProvider.
        final Class<?> refAppConnectionProviderClass = Class.forName("com.atlassian.refapp.api.ConnectionProvider");
        final Object connectionProvider = OsgiServices.importOsgiService(refAppConnectionProviderClass);
        final Class<?> achooConnectionProviderClass = Class.forName("com.atlassian.database"
                + ".console.connection.provider.RefAppConnectionProvider");
        final Constructor<?> constructor = achooConnectionProviderClass.getDeclaredConstructor(refAppConnectionProviderClass);

        // As with the other reflective beans, a failure here propagates out of the bean method and
        // stops the bean from being created.
        return (AchooConnectionProvider) constructor.newInstance(connectionProvider);
    }
}
