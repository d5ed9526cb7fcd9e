/*
 * Holds static factories for Kafka producers, consumers and stream instances. Each one creates the
 * client object directly from the given settings and returns it without keeping any reference.
 */
package com.evvalio.bpms.cc.connector;

import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KafkaClientSupplier;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.processor.TopologyBuilder;

public class Kafka {

	public static <K, V> KafkaProducer<K, V> createProducer(
			Map<String, Object> configs) {
		// Null serializers make the producer take its key and value serializer classes from
		// configs.
		return createProducer(configs, null, null);
	}

	public static <K, V> KafkaProducer<K, V> createProducer(
			Map<String, Object> configs, Serializer<K> keySerializer,
			Serializer<V> valueSerializer) {
		return new KafkaProducer<K, V>(configs, keySerializer,
				valueSerializer);
	}
	
	public static <K, V> KafkaConsumer<K, V> createConsumer(
			Map<String, Object> configs) {
		// Null deserializers make the consumer take its deserializer classes from configs.
		return  createConsumer(configs, null, null);
	}

	public static <K, V> KafkaConsumer<K, V> createConsumer(
			Map<String, Object> configs, Deserializer<K> keyDeserializer,
			Deserializer<V> valueDeserializer) {
		return new KafkaConsumer<K, V> (configs, keyDeserializer,
				valueDeserializer);
	}
	
	 public static KafkaStreams createStreams(TopologyBuilder builder,
	            StreamsConfig config) {
		 return new KafkaStreams(builder, config); 
	 }
	 
	 /**
	  * clientSupplier provides the producer and consumer clients that the streams instance uses.
	  */
	 public static KafkaStreams createStreams(TopologyBuilder builder,
	            StreamsConfig config,
	            KafkaClientSupplier clientSupplier) {
		 return new KafkaStreams(builder, config, clientSupplier);
	 }
	 
}
