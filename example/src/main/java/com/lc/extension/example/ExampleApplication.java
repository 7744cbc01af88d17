/*
 * Runs a Spring Boot command-line program whose runner bean sends the program arguments through a
 * unique-handler validator and prints the rejected values, the accepted values and the size of the
 * claim map. The Redis client bean is used by the collection manager that the validator claims in.
 * The validation, the commit message and the release of claims are all registered inside one
 * transaction from the TransactionTemplate.
 */
package com.lc.extension.example;

import com.lc.extension.tx.TransactionHelper;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.utils.HandlerValidationUtil;
import com.lc.extension.validation.validator.HandlerValidationErrors;
import com.lc.extension.validation.validator.IHandlerValidator;
import com.lc.extension.validation.validator.UniqueHandlerValidation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Claims its program arguments as unique values of order.create inside one transaction.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		// Closing the context shuts the RedissonClient down, so the program ends after the runner.
		SpringApplication.run(ExampleApplication.class, args).close();
	}

	/**
	 * On context close Spring calls shutdown, which frees Redisson's connections and threads;
	 * redis.address has no default, so the context fails to start without it.
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${redis.address}") String address) {
		Config config = new Config();
		config.useSingleServer().setAddress(address);
		return Redisson.create(config);
	}

	@Bean
	public CommandLineRunner claimArguments(IConcurrentCollectionManager collectionManager, TransactionTemplate transactionTemplate) {
		return args -> {
			List<String> values = Arrays.asList(args);
			// A lambda can only capture effectively final locals, so the map found inside the
			// transaction is carried out through this holder.
			AtomicReference<Map<String, Long>> map = new AtomicReference<>();
			transactionTemplate.executeWithoutResult(status -> {
				// Not parallel, handler "order", execution "create", with no skip value and no
				// message function.
				IHandlerValidator<UniqueHandlerValidation> validator = HandlerValidationUtil.createUniqueHandlerValidator(collectionManager, false, "order", "create", null, null);
				HandlerValidationErrors errors = validator.validate(values);
				// A null result means there was nothing to check: no arguments, or only blank
				// ones, as the tests show.
				if (errors == null) {
					System.out.println("Nothing to validate");
					return;
				}
				System.out.println(errors);
				// One duplicate rejects the whole batch, so this lists the arguments not named in
				// the errors.
				if (errors.hasError()) {
					System.out.println("Valid values: " + errors.filterValidUniqueValues(values));
				}
				map.set(validator.getUniqueValueMap());
				System.out.println("Claimed in the map: " + map.get().size());
				// Registering needs an active transaction; outside one it throws
				// IllegalArgumentException.
				TransactionHelper.doAfterCommit(() -> System.out.println("Transaction committed"));
				// Inside a transaction the release of the claims waits until the transaction
				// completes, so the claims still hold here.
				HandlerValidationUtil.processAfterInvoke(validator);
			});
			// Still null when validate returned null, because then set is never reached.
			if (map.get() != null) {
				System.out.println("Claimed in the map after the transaction: " + map.get().size());
			}
		};
	}
}
